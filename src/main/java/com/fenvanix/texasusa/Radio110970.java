/*
 * Runs a radio playlist screen that lists tracks in a RecyclerView, shows a play, pause and stop
 * panel, and controls playback through a bound AudioService while a bound AudioCacheService tracks
 * downloaded copies of tracks. onCreate either asks the Radio110970_PlaylistManager service to
 * load the saved JSON playlist or builds the playlist at once from resource arrays;
 * PlaylistManagerReceiver then adopts any loaded or expanded playlist, hands it to the audio
 * service and redraws the list. onStart binds both services and registers three local broadcast
 * receivers, and onStop saves the playlist, cancels the cache sync task, unbinds and unregisters,
 * so the two must stay paired. AudioServiceReceiver turns playback broadcasts into title, time and
 * button updates, but only while the service is playing this screen's playlist. Context menu
 * entries open track info dialogs, set ringtones through a chain of permission prompts, share a
 * description, and download, cancel or delete cached copies.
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

import com.fenvanix.texasusa.AndromoActivity.NavigationHelper;
import com.fenvanix.texasusa.AudioService.PlaybackState;
import com.fenvanix.texasusa.CacheItem.CacheState;
import com.fenvanix.texasusa.Playlist.AdvanceReason;
import com.fenvanix.texasusa.Playlist.PlaylistExpander;
import com.fenvanix.texasusa.Playlist.PlaylistLoadMode;
import com.fenvanix.texasusa.Playlist.RepeatMode;
import com.fenvanix.texasusa.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control panel and also the adapter's item-click
 * and context-menu listener; refreshPlaylistView passes this three times when it builds the
 * PlaylistAdapter.
 */
public class Radio110970 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Both text views are looked up lazily by setTrackTitle and setTimeText. playTrack and onStop
     * set trackTitleView back to null, and updatePlaybackUi only reloads the now-playing title
     * while it is null, so clearing it forces the next UI update to fetch the title again.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Only the Stopped branch of AudioServiceReceiver looks this up. While it is still null,
     * progressUpdater and the POSITION_CHANGED handler update just the time text.
     */
    private SeekBar seekBar;
    /**
     * Protected so that the adapter setup, list refreshes and scroll-position save all share one
     * view, which onCreate fills from R.id.recycler.
     */
    protected RecyclerView recyclerView;

    /**
     * Static, so one helper serves every instance of this screen; isParentReachable asks it
     * whether the parent screen named "material" can be reached.
     */
    private static NavigationHelper sharedHelper = new NavigationHelper();

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. The track-info keys
     * let an open info dialog be refilled after the activity is recreated.
     */
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Despite the name, this key holds the parcelled pendingItem, the track whose info was being
     * fetched, not a boolean. onCreate treats its presence as a sign that track info was on
     * screen.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Codes 1 to 3 serve both as the stored permissionRequestCode and as the request code passed
     * to requestPermissions, so onRequestPermissionsResult can switch on them. Code 50 marks the
     * return from the system write-settings screen in onActivityResult.
     */
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids. onCreateItemContextMenu stores the playlist position as each entry's
     * item id, and onContextItemSelected chooses the action by group id.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;

    /*
     * Context menu items to download, delete, etc. audio files.
     */
    private static final int MENU_GROUP_PLAYBACK = 11;
    private static final int MENU_GROUP_DO_DOWNLOAD = 12;
    private static final int MENU_GROUP_DO_CANCEL = 13;
    private static final int MENU_GROUP_DO_PLAY = 14;
    private static final int MENU_GROUP_CANCEL_PLAY = 15;

    private static final int MENU_GROUP_DONE_PLAY = 16;
    private static final int MENU_GROUP_DONE_CANCEL = 17;
    private static final int MENU_GROUP_DONE_REPLAY = 18;
    private static final int MENU_GROUP_DONE_DELETE = 19;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Ids of the two managed dialogs, passed to showDialog and removeDialog and handled in
     * onCreateDialog and onPrepareDialog.
     */
    private static final int STATE_DIALOG_TRACK_INFO = 2;
    private static final int STATE_DIALOG_GETTING_TRACK_INFO = 3;

    private LocalBroadcastManager broadcastManager;
    /**
     * Set in playbackConnection.onServiceConnected and set to null in onDestroy; most playback
     * paths check it for null before use.
     */
    private AudioService audioService;
    private Playlist playlist;
    /**
     * serviceBound follows the connection callbacks. serviceStarted is set as soon as bindService
     * is called, so onStart does not bind a second time before the connection arrives. onStop
     * clears both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra on a fresh create; -1
     * means no track was requested. It is cleared once used, whether or not playback started.
     */
    private int autoPlayTrack = -1;

    /**
     * Each receiver field is null while that receiver is unregistered. onStart registers only when
     * the field is null, and onStop unregisters and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    protected LinearLayoutManager layoutManager;

    /**
     * needRefreshAction decides whether the refresh menu item is kept. playlistExpandable is true
     * when the playlist comes from the manager service instead of being built from resources in
     * onCreate. Both are saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean configRetained;
    /**
     * True only on a fresh create that did not come from a notification. The first track then
     * plays once a playlist and the service are both ready, unless the service is busy with this
     * same playlist.
     */
    private boolean autoPlayPending;
    /**
     * The track chosen for the info dialog. onPrepareDialog starts a fetch for it, and
     * clearPendingInfo drops it once a result is shown.
     */
    private AudioItem pendingItem;

    /**
     * Gates for the ringtone, notification, alarm and share context-menu entries; with these
     * values only the share entry is added.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent screen class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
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

    private static boolean DEBUG = true;

    /**
     * The running track-info fetch. The progress dialog's cancel listener and onDestroy cancel it;
     * clearPendingInfo only drops the reference.
     */
    private TrackInfoTask metaDataTask;

    // When a track info dialog is open, what are the track title, album, artist, and description?
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's scroll view. onSaveInstanceState captures it and
     * onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * Inflated once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Set when the info dialog is shown and cleared by its OK button or cancel. It is saved, and
     * onCreate uses it to force a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * A URL that isNewUrl reports as not new, so onPrepareDialog skips the stream query for it. It
     * is saved and restored across recreation.
     */
    volatile String lastBadHtml;

    private AudioCacheService cacheService;
    private CacheSyncTask pendingLoad;

    /**
     * Connection to the cache service. Once connected it selects the shared cache file, loads this
     * screen's cache file, and starts a CacheSyncTask that compares cache entries with the
     * playlist and the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.loadCache("Radio110970_cache.dat");
            // The task is created only after both cache calls, and onStop cancels it through
            // cacheTask.
            cacheTask = new CacheSyncTask();
            cacheTask.radio = Radio110970.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // On disconnect only the flags change; cacheService keeps its last reference.
            cacheBound = false;
            pendingLoad = null;
        }
    };

    /**
     * The chosen row and permission code are carried across the asynchronous permission dialog and
     * settings screen. -1 in either means no request is pending; every path that ends a request
     * resets both.
     */
    private int contextMenuItemIndex = -1;
    private int permissionRequestCode = -1;

    // The audio output stream: headphones, speaker, etc.
    private PlayerType playerType = PlayerType.STREAM;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;

    /**
     * One Toast is reused, so a new message replaces the one shown instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Mirrors the text last put in the title view, even when the view was not found, so
     * onSaveInstanceState can restore it and the receivers can compare against the no_track
     * string.
     */
    private String statusText;
    private int toolbarColor;

    /**
     * Builds share text for one item. A titled item gives the title plus a bracketed list of
     * whichever of artist, album and year are non-empty, then the URI if the item has a link. An
     * untitled item gives its URI, and a null item gives an empty string. The result is always
     * wrapped in the listening_to format string, even when empty.
     */
    private String describeItem(AudioItem item)
    {
        String result = "";

        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                boolean haveArtist = false;
                boolean haveAlbum = false;
                boolean haveYear = false;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                if (artist != null && artist.length() > 0)
                    haveArtist = true;

                if (album != null && album.length() > 0)
                    haveAlbum = true;

                if (year != null && year.length() > 0)
                    haveYear = true;

                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
                // with only an album "B" it gives "Song (B)". With none of the three, no brackets
                // are added.
                if (haveArtist || haveAlbum || haveYear) {

                    name += " (";

                    if (haveArtist) {

                        name += artist;

                        if (haveAlbum)
                            name += ", " + album;

                        if (haveYear) {
                            name += ", ";
                            name += year;
                        }
                    }
                    else if (haveAlbum) {

                        name += album;

                        if (haveYear) {
                            name += ", ";
                            name += year;
                        }
                    }
                    else if (haveYear)
                        name += year;

                    name += ")";
                }

                // Linked items get their URI after a space, giving for example "Song (A) uri".
                if (item.hasLink())
                    name = (name.length() > 0 ? name + " " : name) + item.uri;

                result = name;
            }
            else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Entry point once write-settings access is known. If external storage write permission is
     * missing, it requests it, first showing a rationale dialog when the platform asks for one,
     * and returns; onRequestPermissionsResult then finishes the job. If permission is already
     * held, it maps the code to a RingtoneManager type, sets the sound and clears the pending
     * state.
     */
    private void setRingtoneWithPermission(int type, int contextMenuItemIndex)
    {
        permissionRequestCode = type;
        this.contextMenuItemIndex = contextMenuItemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)  {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored permissionRequestCode is used as the request code, so
                                // the result comes back to the matching case in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Radio110970.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining drops the pending request so a later onActivityResult
                                // cannot resume it.
                                permissionRequestCode = -1;
                                Radio110970.this.contextMenuItemIndex = -1;
                               break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Dismissing with back or a touch outside also drops the pending request.
                        permissionRequestCode = -1;
                        Radio110970.this.contextMenuItemIndex = -1;
                    }
                });

            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            return;
        }

        // Example: REQUEST_PERMISSION_SET_ALARM (3) with row 5 calls setRingtoneFromItem(5,
        // TYPE_ALARM). Any other code sets nothing, and the state is cleared either way.
        switch (permissionRequestCode) {
            case REQUEST_PERMISSION_SET_RINGTONE:
                setRingtoneFromItem(contextMenuItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_PERMISSION_SET_NOTIFICATION:
                setRingtoneFromItem(contextMenuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_PERMISSION_SET_ALARM:
                setRingtoneFromItem(contextMenuItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        this.contextMenuItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and the second case
     * starts an expansion instead.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.fenvanix.texasusa.Radio110970.PlaylistManager.action.LOAD", null, this, Radio110970_PlaylistManager.class);

        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110970_playlist.json");

        // Treat the saved playlist as obsolete if it is older than the given age
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * Shows the info dialog for an item. Pending state is cleared first so the progress dialog's
     * cancel listener no longer sees a task to cancel. The rest is posted to the main-thread
     * handler, so fetch callbacks may call it from any thread; the posted code removes the
     * progress dialog, fills the track-info fields that onPrepareDialog reads, and shows the info
     * dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        clearPendingInfo();

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(STATE_DIALOG_GETTING_TRACK_INFO);

                    String shoutCastInfo;

                    // StreamInfo.empty() is compared by reference as the "no details" value, the
                    // same as null. Example: item title "S" and stream title "T" give "S", a blank
                    // line, then "T".
                    if (info != null && info != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Five lines of server statistics, each from a format string; a non-zero
                        // status reads as online and zero as offline.
                        shoutCastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutCastInfo = "";
                    }

                    trackInfoShoutcast = shoutCastInfo;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // Pull in playlist description
                    trackInfoDescription = item.description;
                    // A newly opened dialog starts scrolled to the top; only a restored dialog
                    // uses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(STATE_DIALOG_TRACK_INFO);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * One listener serves both buttons, so callers tell OK from Cancel by the which argument.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).
            setMessage(message).
            setPositiveButton(android.R.string.ok, listener).
            setNegativeButton(android.R.string.cancel, listener).
            setOnCancelListener(cancelListener).
            create().
            show();
    }

    /**
     * False when the cache service is not bound or the path is null or empty; otherwise true only
     * if a file exists at the path the cache service maps the name to.
     */
    private boolean isCachedFileAvailable(String filePath)
    {
        return cacheService != null && filePath != null && filePath.length() > 0 &&
            new File(cacheService.getItemPath(filePath)).exists();
    }

    /**
     * Background check of the cache against the playlist and the files on disk. The creator must
     * set radio before execute. Without a bound audio service it only repairs downloaded flags.
     * With one it also re-queues queued downloads and writes the playing, streaming, paused or
     * stopped state of each row. It returns whether anything changed so onPostExecute can redraw
     * the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio110970 radio;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean modified = false;

            if (radio.playlist != null && radio.cacheService != null) {

                // Read once per run; the first branch below does not use it.
                boolean canWriteCache = NetworkState.isDownloadAllowed();

                // No audio service yet, so no row can be current; only download flags are checked.
                if (radio.audioService == null) {

                    int count = radio.playlist.size();

                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (radio.cacheService.hasItem(url)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(url);
                                // A flagged download stays flagged only while the file still
                                // exists. The continue skips the modified mark when nothing
                                // changed.
                                if (cacheItem.downloaded) {
                                    if (radio.isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    radio.cacheService.setItemDownloaded(url, false);
                                }
                                else {
                                    // Cases: flagged and the file exists, skipped; flagged but
                                    // missing, unflagged; unflagged but state DOWNLOADED with the
                                    // file present, flagged; state DOWNLOADED with the file
                                    // missing, reset to NONE. Any other unflagged entry is left
                                    // alone.
                                    if (cacheItem.state != CacheState.DOWNLOADED)
                                        continue;
                                    if (radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        radio.cacheService.setItemDownloaded(url, true);
                                    }
                                    else {
                                        radio.cacheService.setItemStatus(url, CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
                // Double-check all the playlist items with the cache file
                else {
                    // When the service plays a different playlist, the current item is
                    // AudioItem.empty(), and the status update further down also requires
                    // samePlaylist, so no row is marked as playing.
                    boolean samePlaylist = radio.playlist.matches(radio.audioService.getPlaylist());

                    AudioItem currentItem = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    AudioItem item;

                    int count = radio.playlist.size();

                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;
                        item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            boolean sameItem = item.isSameAs(currentItem);

                            if (radio.cacheService.hasItem(url)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(url);
                                // The same download-flag repair as the first branch, except that
                                // here the state checks below still run for entries whose files
                                // are fine.
                                if (cacheItem.downloaded) {
                                    if (!radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        radio.cacheService.setItemDownloaded(url, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        radio.cacheService.setItemDownloaded(url, true);
                                    }
                                    else {
                                        radio.cacheService.setItemStatus(url, CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheState itemState = cacheItem.state;
                                // Queued entries are handed back to the download queue only when
                                // downloads are allowed and the item is downloadable and not a
                                // live stream.
                                if (canWriteCache && itemState == CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream())
                                        radio.cacheService.enqueueDownload(item.uri);
                                }
                                // Items that are no longer the current track are not playing any more
                                else if ((itemState == CacheState.PLAYING || itemState == CacheState.STREAMING) && (!samePlaylist || !sameItem)) {
                                    radio.cacheService.setItemStatus(url, CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // Only the service's current item in the same playlist gets a live
                            // state: STREAMING or PLAYING while playing, PAUSED while paused. A
                            // stopped service changes nothing here.
                            if (samePlaylist && sameItem) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming())
                                        radio.cacheService.setItemStatus(url, CacheState.STREAMING);
                                    else
                                        radio.cacheService.setItemStatus(url, CacheState.PLAYING);
                                    modified = true;
                                }
                                else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setItemStatus(url, CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }

           // Wrapped in a Boolean because the raw AsyncTask passes results as Object;
           // onPostExecute casts it back.
           return new Boolean(modified);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean modified = (Boolean)result;

            // A cancelled run, for example one cancelled by onStop, redraws nothing even if it
            // changed entries.
            if (!isCancelled() && modified && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each tick flips the time view between visible and invisible, so the elapsed time blinks
     * while paused. Every path that stops the timer also sets the view back to VISIBLE so it is
     * not left hidden.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = ! titleBlinkOn;
            }
        }
    });

    /**
     * Shows the service position and reschedules itself one second later only while the service is
     * playing, so the loop ends by itself on pause or stop. A position of -1 means none is known
     * and shows "0:00". Without a seek bar only the text is updated.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                int position = 0;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    position = audioService.getPosition();
                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Connection to the audio service. On connect it refreshes the controls, starts the blink if
     * this playlist is paused, then reconciles playlists and runs any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder)binder;

            audioService = (AudioService)serviceBinder.serviceRef.get();

            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == PlaybackState.Paused) {
                    if (blinkHelper != null)
                        blinkHelper.start();
                }
            }

            if (playlist != null && audioService != null) {

                // Get the current playlist from the service
                Playlist currentPlaylist = audioService.getPlaylist();

                // Does the service have a playlist?
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // Are the playlists the same?
                    if (playlist.matches(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            PlaylistAdapter audioAdapter;
                            audioAdapter = (PlaylistAdapter)adapter;
                            audioAdapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Autoplay may start only when the service is stopped, or paused on another
                // playlist. Example: paused on this same playlist, nothing restarts, so the
                // listener's paused spot is kept.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit track from the intent takes precedence over playing the first track.
                // Both flags are cleared whether or not playback started, so autoplay is tried at
                // most once per launch.
                if (autoPlayTrack >= 0) {
                    // If the intent indicated which track to start, play that track
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // If not, play the first track
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * False for a null URL or for the URL held in lastBadHtml; any other URL counts as new.
     */
    private boolean isNewUrl(String url)
    {
        if (url == null || url.equals(lastBadHtml))
            return false;
        else
            return true;
    }

    /**
     * Used when the app may not change system settings. OK opens the system write-settings screen
     * for this package; onActivityResult then checks again and, if allowed, continues with the
     * stored type and row. Declining or cancelling clears them.
     */
    private void requestWriteSettingsPermission(int type, int contextMenuItemIndex)
    {
        permissionRequestCode = type;
        this.contextMenuItemIndex = contextMenuItemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent newIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        newIntent.setData(Uri.parse("package:" + "com.fenvanix.texasusa"));
                        startActivityForResult(newIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        Radio110970.this.contextMenuItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                Radio110970.this.contextMenuItemIndex = -1;
            }
        });
    }

    /**
     * Hands a new playlist to the service while keeping its place. With no service playlist it is
     * simply set. A different instance that does not match makes it return without touching the
     * service, which keeps its own list. For a matching one it keeps the service list's index if
     * that still points at the playing item, otherwise it looks the item up by object and then by
     * URI. The playback state is copied over before the playlist is set.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {

            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {

                Playlist.prepare();

                if (currentPlaylist != newPlaylist) {

                    if (!currentPlaylist.matches(newPlaylist))
                        return;

                    // Example: the service plays the item at index 4 of its old list and the
                    // reloaded list holds it at index 5, so the lookup gives 5. An item found in
                    // neither way leaves the new list's index as it was.
                    int newPosition = currentPlaylist.getCurrentIndex();

                    if (newPosition == -1 || !AudioItem.areSame(currentPlaylist.getItem(newPosition), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newPosition = newPlaylist.indexOf(currentItem);
                            if (newPosition == -1) {
                                newPosition = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                            newPosition = -1;
                    }
                    if (newPlaylist.isValidIndex(newPosition))
                        newPlaylist.setCurrentIndex(newPosition);
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text shows nothing. The single Toast is created on first use and then only
     * retexted.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = android.widget.Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 until onCreate fills it with the app accent color; passed to AppUtils.getAppName for the
     * fallback share text.
     */
    int themeColor = -1;

    /**
     * Default control colors until applyToolbarTheme resolves them from the toolbar theme.
     */
    private int toolbarThemeColor = 0xdfffffff;
    private int controlTint = 0xdfffffff;

    /**
     * Apply the toolbar theme color to the player controls
     * @param themeColor - the color to use, or -1 to take it from the toolbar theme
     */
    private void applyToolbarTheme(int themeColor)
    {
        // We need the theme color for later
        if (themeColor != -1)
            toolbarThemeColor = themeColor;
        else {
            // With -1 the foreground color is derived from the toolbar theme's color. If the theme
            // attribute is missing, toolbarThemeColor keeps its previous value.
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int toolbarColor = ThemeUtils.resolveColor(this, themeId);
                themeColor = ThemeUtils.getForegroundColor(toolbarColor);
                toolbarThemeColor = themeColor;
            }
        }

        controlTint = toolbarThemeColor;

        // controlTint stays equal to the foreground color unless a toolbar theme exists, in which
        // case a secondary color is derived from the toolbar color and that foreground.
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            int toolbarColor = ThemeUtils.resolveColor(this, themeId);
            controlTint = ThemeUtils.getSecondaryColor(toolbarColor, toolbarThemeColor);
        }

        // SRC_IN keeps each icon's shape but paints it in the theme color. Each view is checked
        // for null because the controls come from an inflated stub.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(toolbarThemeColor);

        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null)
            time.setTextColor(toolbarThemeColor);

        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null)
            stop.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and telephony when a ringtone is asked for. Each failure shows a long toast and
     * stops. On success SetRingtoneService gets the item, the playlist folder and the type, and
     * its result is broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int contextMenuItemIndex, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem item = null;

            if (playlist.isValidIndex(contextMenuItemIndex))
                item = playlist.getItem(contextMenuItemIndex);

            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            // Live streams are open-ended, so there's no way to set them as ringtones
            if (item.type.isLiveStream()) {
                // getRingtoneTypeName throws for unknown types; only the three RingtoneManager
                // types reach this method.
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
                return;
            }

            // No ringtone on devices without telephony
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);

            intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_TYPE", type);

            startService(intent);
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is recorded before the view lookup, so the text is saved even when the view is
     * absent.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView	= (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Makes the row the playlist's current index, reads the item at the same adapter position, and
     * does nothing more unless both the item and the service exist. It then pushes the playlist to
     * the service, starts it with the play action and track index, and clears trackTitleView so
     * the next UI update reloads the title.
     */
    private void playTrack(int position)
    {
        // Update the playlist
        if (playlist != null)
            playlist.setCurrentIndex(position);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        PlaylistAdapter audioAdapter = (PlaylistAdapter)adapter;

        AudioItem item = null;

        if (audioAdapter != null)
            item = (AudioItem)audioAdapter.getItem(position);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;

            // When not bound, binding lets onServiceConnected refresh the UI; when already bound,
            // the UI is refreshed at once.
            if (serviceBound == false) {
                serviceStarted = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Drops the task reference and pending item without cancelling the task, so a late result can
     * still call showTrackInfo.
     */
    void clearPendingInfo()
    {
        metaDataTask = null;
        pendingItem = null;
    }

    /**
     * Maps the three RingtoneManager types to display names for error toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return("Radio").toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio110970_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    private int displayRotation = -1;

    /**
     * A missing TelephonyManager counts as having telephony; otherwise any phone type but
     * PHONE_TYPE_NONE does. Only ringtone setting depends on it.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when the service is bound and this screen's playlist matches the one it plays.
     * AudioServiceReceiver, updatePlaybackUi and the button state all depend on it, so playback
     * from another playlist never drives these controls.
     */
    private boolean isPlayingPlaylist()
    {
        return
            audioService != null &&
            playlist != null &&
            playlist.matches(audioService.getPlaylist());
    }

    /**
     * Flipped by the blink runnable on each tick; it only decides which visibility the next tick
     * sets.
     */
    private boolean titleBlinkOn = false;

    /**
     * Before API 23 there is no runtime write-settings grant, so it is treated as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        else
            result = true;

        return result;
    }

    /**
     * Sets the mode on this screen's playlist and the service's playlist, which may be the same
     * object, and stores the mode name under PLAYLIST_MODE in the shared prefs so getShuffleMode
     * returns it later. commit writes synchronously. A null or empty message shows no toast.
     */
    private void setShuffleMode(ShuffleMode mode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Passes the mode to the service and this playlist and stores its name under REPEAT_MODE.
     * Playlists adopted by PlaylistManagerReceiver are still reset to OFF.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.fenvanix.texasusa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives the audio service's local broadcasts. Every broadcast is ignored unless this
     * playlist is the one being played.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.fenvanix.texasusa.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.fenvanix.texasusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws for anything
                // else, including a missing extra.
                switch (PlaybackState.valueOf(stateString)) {

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A stop clears the title unless it already shows the no_track text.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null)
                            blinkHelper.start();
                        break;
                    // While preparing, the pause button shows, the title takes the service's
                    // now-playing text, and time and seek bar go back to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // After any state change every row is redrawn so each row's play state matches.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvanix.texasusa.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0 when missing and is formatted the same way
                // as the polled position.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenvanix.texasusa.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While stopped, a real title is blanked
                // unless the title already shows no_track. Example: stopped, status "Song A", new
                // text "Song B" gives an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else {
                    if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.fenvanix.texasusa.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here
            }
            else if ("com.fenvanix.texasusa.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.fenvanix.texasusa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Rebuilds the playlist from the bundled resources through the manager service. The expander's
     * settings (path, automatic load mode, saved shuffle mode, repeat off, owner class) are handed
     * over through setCurrentPlaylist, and the intent carries the resource ids of the four
     * parallel track arrays. The manager expands, saves the JSON file and broadcasts
     * PLAYLIST_EXPANDED; the refresh spinner runs until that or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.fenvanix.texasusa.Radio110970.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio110970_PlaylistManager.class);

        PlaylistExpander builder = new PlaylistExpander(this);
        builder.path = "Radio110970/radio_playlist_481928_504518_110970";
        builder.loadMode = PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio110970_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio110970_track_files);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio110970_track_titles);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio110970_track_descriptions);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio110970_track_types);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110970_playlist.json");
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * refreshItem exists only after onCreateOptionsMenu. refreshSpinning records a spinner
     * requested before the menu existed, so the menu can start it later.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * to the position savePlaybackState stored. If the service is already bound, a pending
     * autoplay runs here; otherwise onServiceConnected runs it.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        PlaylistAdapter audioAdapter;

        if (adapter == null) {
            audioAdapter = new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_radio110970);

            // Connect the adapter to the recycler view
            recyclerView.setAdapter(audioAdapter);
        }
        else {
            audioAdapter = (PlaylistAdapter)adapter;
            if (audioAdapter != null)
                audioAdapter.setPlaylist(playlist);
        }

        // Scroll to the last saved position

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {

            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {

                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                // && binds tighter than ||: stopped, or paused on a different playlist. An
                // explicit track is always cleared after the check.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Returning early skips the final reset, which is harmless because autoPlayPending
                // is already false.
                if (!autoPlayPending)
                    return;

                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shared by name with other audio screens. This differs from getPreferences(Context.MODE_PRIVATE), which is
     * private to this activity and holds the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.fenvanix.texasusa.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved PLAYLIST_MODE wins, then this playlist's mode, then the service's, then SEQUENTIAL.
     * A saved name that is not a ShuffleMode constant makes valueOf throw.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (saved != null)
            mode = ShuffleMode.valueOf(saved);

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves to this activity's own prefs the first fully visible row (0 when none is), the
     * playlist's playback state name and its current index. Without a layout manager nothing is
     * saved.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {

            int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstCompletelyVisibleItem == RecyclerView.NO_POSITION)
                firstCompletelyVisibleItem = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItem);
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
     * The intent carries only the file name; the playlist itself goes to the manager through the
     * static setCurrentPlaylist before the service starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.fenvanix.texasusa.Radio110970.PlaylistManager.action.SAVE", null, this, Radio110970_PlaylistManager.class);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110970_playlist.json");
        Radio110970_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Built while the activity is constructed on the main thread, so runnables posted to it run on
     * the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * A vibrant color of -1 means none was found and the panel background stays unchanged; the
     * controls are re-tinted either way, with -1 for the icon color meaning resolve it from the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int iconThemeColor)
    {
        if (vibrantColor != -1) {

            toolbarColor = vibrantColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(iconThemeColor);
    }

    /**
     * With the menu item present the spinner starts now and nothing stays pending; otherwise
     * refreshSpinning asks onCreateOptionsMenu to start it.
     */
    private void showRefreshProgress()
    {
        boolean startProgress = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        }
        refreshSpinning = startProgress;
    }

    private void hideRefreshProgress()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        refreshSpinning = false;
    }

    /**
     * Receives the playlist manager's results and decides which playlist this screen and the
     * service use.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenvanix.texasusa.Radio110970.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before the playlist field is replaced, so it compares the service's
                // playlist with the old one: true when the service has none or holds a matching
                // one.
                boolean playCurrentPlaylist =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));

                // Loaded playlists always start with repeat off and the saved shuffle mode.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio110970_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced first so the new list gets the playing item's index
                    // and state before the adapter shows it. The list is then saved back to its
                    // file.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    savePlaylist();

                    if (playCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingPlaylist()) {

                        if (audioService.getPlaybackState() == PlaybackState.Paused) {
                            if (blinkHelper != null)
                                blinkHelper.start();
                        }
                    }
                }
            }
            else if ("com.fenvanix.texasusa.Radio110970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // If no playlist was saved, expand the list of audio files bundled with this app.

                expandPlaylist();
            }
            else if ("com.fenvanix.texasusa.Radio110970.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.fenvanix.texasusa.Radio110970.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same adoption as a load, but without a save (the manager saves after expanding)
                // and without a controls update. The spinner stops even when no playlist came
                // back.
                boolean playCurrentPlaylist =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Radio110970_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (playCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.fenvanix.texasusa.Radio110970.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only ERROR_EXPANDING changes anything here, by stopping the spinner. A STATUS
                // value that is not a PlaylistStatus constant makes valueOf throw.
                String errorCode = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS");

                if (errorCode != null) {

                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorCode);

                    switch (errorStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the control panel, wires the buttons and list, restores saved state, decides
     * autoplay, then either starts a playlist load through the manager or builds the playlist at
     * once. Services and receivers are set up later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        boolean fromNotification = false;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio110970_activity_title);

        // Inflate the audio player panel
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {

            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated root keep the id from the radio_controls layout instead of
            // the stub's id.
            stub.setInflatedId(View.NO_ID);

            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Give the play, pause and stop controls listeners

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean wasShowingTrackInfo = false;
        if (this.themeColor == -1)
            this.themeColor = AppUtils.getAccentColor(this);

        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);

            // A restored pendingItem means a fetch was under way, which counts as showing track
            // info when choosing how old a saved playlist may be.
            pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);

            if (pendingItem != null)
                wasShowingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);

            refreshSpinning = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();

        if (intent != null) {

            // The intent's track is used only on a fresh create, so a rotation does not restart
            // the chosen track.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: opened from the playback notification, fromNotification is true,
        // autoPlayPending is false, and the running playback is left alone.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is already busy, for example after a rotation during a load, no new
        // request is sent and the result arrives through the receiver registered in onStart.
        if (Radio110970_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Radio110970_track_types, R.array.Radio110970_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload at once when track info is being restored, otherwise accept a playlist up to a day old
                loadPlaylist((showingTrackInfo || wasShowingTrackInfo) ? 0L : 86400000L);
            }
            else {
                // Not expandable: the playlist is built at once from the four resource arrays and
                // shown without the manager service.
                PlaylistExpander builder =
                    new PlaylistExpander(this);

                builder.path = "Radio110970/radio_playlist_481928_504518_110970";

                PlaylistExpander tracks = builder.
                    withResources(this, R.array.Radio110970_track_files, R.array.Radio110970_track_titles, R.array.Radio110970_track_descriptions, R.array.Radio110970_track_types);

                tracks.loadMode = PlaylistLoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();

                playlist = tracks.build();

                refreshPlaylistView();
            }
        }
        else {
            // On recreation the saved flags already hold these values, so they are worked out
            // again only on a fresh create.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable =
                Playlist.isExpandable(this, R.array.Radio110970_track_types, R.array.Radio110970_track_files);

            if (Radio110970_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Reads the player type preference, binds the audio service once (serviceStarted blocks a
     * second bind until onStop clears it), binds the cache service, and registers the three
     * receivers. The final UI update does nothing until the service is connected.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceStarted) {

            serviceStarted = true;

            Intent intent = new Intent("com.fenvanix.texasusa.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a receiver for audio service broadcasts
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.texasusa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        // Register a receiver for ringtone service broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.fenvanix.texasusa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Register a receiver for playlist manager broadcasts
        if (playlistReceiver == null) {

            IntentFilter filter = new IntentFilter("com.fenvanix.texasusa.Radio110970.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.fenvanix.texasusa.Radio110970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.texasusa.Radio110970.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.texasusa.Radio110970.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.texasusa.Radio110970.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updatePlaybackUi();
    }

    /**
     * Refreshes the controls, but only while the service plays this playlist. The title is
     * reloaded only when trackTitleView was cleared, and an inactive service shows "0:00".
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingPlaylist()) {

            if (audioService.isActive()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int duration = audioService.getPosition();
                if (duration != -1)
                    setTimeText(TimeFormatter.format(duration));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Any scheduled updater is removed before posting, so repeated calls keep a
                    // single one-second loop; without it two loops would each reschedule
                    // themselves and update twice a second.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            boolean playing = audioService.isPlaying();

            updatePlayPauseButtons(playing);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {}

    /**
     * Update the play and pause buttons.  The pause button is shown while this
     * playlist is playing, otherwise the play button is shown.
     * @param state - whether the audio is playing
     */
    private void updatePlayPauseButtons(boolean state)
    {
        // A service that is playing another playlist still shows the play button here.
        boolean playing = state && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Runs each time the screen leaves the foreground, so the list position survives even if
        // the process is later killed.
        savePlaybackState();

        configRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // configRetained marks a stop caused by a configuration change; onPause sets it back to
        // false.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the panel buttons. Play, pause and stop go to the service as start commands.
     * Previous and next go to the service when this playlist is playing, and otherwise only move
     * the local current index and redraw the rows. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                int index = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist the play request asks for track 0.
                if (playlist != null)
                    index = playlist.getCurrentIndex();
                intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", index);
                intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // A missing playlist or repeat mode counts as OFF, so the first press selects
            // ONE_TRACK.
            RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Every entry's item id is the row position, which onContextItemSelected reads back. A row
     * with no item gets the generic header and no track-info entry. Download entries appear only
     * for downloadable items that are not live streams, and the ringtone entry also needs
     * telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        String trackTitle = null;

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                trackTitle = item.title;
                menu.setHeaderTitle(trackTitle);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony())
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);

            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(MENU_GROUP_PLAYBACK, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_GROUP_DO_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                menu.add(MENU_GROUP_DO_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(MENU_GROUP_DONE_DELETE, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        // Share is pinned to the action bar while shareVisible holds and is removed otherwise.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {

            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item stays only for manager-built playlists. Since it now exists, a spinner
        // requested earlier is started here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // The refresh item only exists now, so start any pending progress
            if (refreshSpinning)  {
                showRefreshProgress();
            }
        }
        else {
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
     * Returns true for the items handled here; other items go to super, and the shuffle items,
     * though acted on, also go to super because they do not set handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        boolean handled = false;

        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (itemId == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if (itemId == R.id.repeat_mode_all) {
            // Repeat items do nothing without a playlist and fall through to super.
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (itemId == R.id.share) {

            // An active service gives its now-playing text (unless it is no_track) plus the link
            // URI of the current item. Otherwise the playlist's current item is described. Empty
            // text falls back to the app name. Example: now playing "Morning" with a linked item
            // at "u" gives listening_to("Morning") followed by " u".
            String text = "";

            if (audioService != null && audioService.isActive()) {

                String trackTitle = audioService.getNowPlayingText();

                if (trackTitle != null && trackTitle.length() > 0 &&
                    ! trackTitle.equals(getString(R.string.no_track))) {

                    text = getString(R.string.listening_to, trackTitle);
                }

                AudioItem mediaItem = audioService.getCurrentItem();

                if (mediaItem != null && mediaItem.hasLink()) {

                    if (text.length() > 0)
                        text += " ";

                    text += mediaItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                text = describeItem(currentItem);
            }

            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);

            startActivity(intent);

            handled = true;
        }
        else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        }
        else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
        }
        else if (itemId == R.id.stop) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            handled = true;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * The item id is the row position and -1 goes to super. Ringtone-type entries check
     * write-settings access first: if it is allowed, the storage permission step runs; otherwise
     * the settings screen is requested first. Every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();

        if (position == -1)
            return(super.onContextItemSelected(item));

        switch (item.getGroupId()) {

            default:
                return super.onContextItemSelected(item);

            case MENU_GROUP_TRACK_INFO:

                 if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        // Opening the progress dialog is enough, because onPrepareDialog starts
                        // the fetch for pendingItem.
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(STATE_DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case MENU_GROUP_RINGTONE:

                if (ringtoneAllowed) {

                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_PERMISSION_SET_RINGTONE, position);
                    else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, position);
                    }
                }

                break;

            case MENU_GROUP_NOTIFICATION:

                if (notificationAllowed) {

                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_PERMISSION_SET_NOTIFICATION, position);
                    else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION, position);
                    }
                }
                break;

            case MENU_GROUP_ALARM:

                if (alarmAllowed) {

                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_PERMISSION_SET_ALARM, position);
                    else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM, position);
                    }
                }
                break;

            case MENU_GROUP_SHARE:

                if (shareAllowed) {

                    Intent intent = null;

                    if (playlist != null) {

                        // describeItem never returns an empty string, so its text is used as is.
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            String text = describeItem(audioItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case MENU_GROUP_PLAYBACK:

                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {

                        // Each tap gets new request codes. PendingIntents whose intents differ
                        // only in extras are treated as equal, and with flags 0 an existing one
                        // would come back with the old track index and title.
                        int requestId = RequestCodes.next();

                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent autoPlayIntent = new Intent("com.fenvanix.texasusa.audio.action.PLAY", null, this, AudioService.class);

                        autoPlayIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null)
                            autoPlayIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_ID", currentPlaylist.id);
                        autoPlayIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_MANAGER_PREFIX", Radio110970_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            autoPlayIntent.putExtra("com.fenvanix.texasusa.extra.TITLE", title);

                        // A nested PendingIntent to reload the saved playlist file travels with
                        // the play request.
                        Intent loadIntent =
                            Radio110970_PlaylistManager.createLoadIntent(this, "Radio110970_playlist.json");

                        autoPlayIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                            requestId, autoPlayIntent, 0);

                        // The play request goes along with the download, either to the bound cache
                        // service or, when unbound, in a DOWNLOAD start command with AUTOPLAY set.
                        if (pendingIntent != null) {

                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                // Have a new cache service start downloading the audio file as soon as it starts
                                Intent intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", true);
                                intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case MENU_GROUP_DO_DOWNLOAD:

                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(position);

                    // The same download checks as the menu: downloadable and not a live stream. An
                    // unbound cache service is started with AUTOPLAY false.
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {

                        if (cacheService != null) {

                            cacheService.enqueueDownload(audioItem.uri);
                        }
                        else {
                            // Have a new cache service start downloading the audio file as soon as it starts
                            Intent intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case MENU_GROUP_DO_CANCEL:

                // Cancelling needs a bound cache service; otherwise nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case MENU_GROUP_DO_PLAY:
            case MENU_GROUP_CANCEL_PLAY:

                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_DONE_PLAY:

                if (audioService != null && playlist != null) {
                    // Pause and the stop below apply only when the row is the current track of the
                    // playlist the service plays.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case MENU_GROUP_DONE_CANCEL:

                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Stop the audio service
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case MENU_GROUP_DONE_REPLAY:

                if (audioService != null && playlist != null) {

                    boolean updateAdapter = false;

                    // For the current track of the playing playlist the player position is reset
                    // along with the cached progress; for other rows only the cached progress is
                    // set to 0, which needs a bound cache service.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.resetPosition();

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        updateAdapter = true;
                    }
                    else if (cacheService != null) {

                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        updateAdapter = true;
                    }
                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete the local copy to free up storage
            case MENU_GROUP_DONE_DELETE:

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Back from the write-settings screen: if access is now allowed and a request is pending, it
     * continues to the storage permission step; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && contextMenuItemIndex != -1)
                    setRingtoneWithPermission(permissionRequestCode, contextMenuItemIndex);
            }
            else {
                permissionRequestCode = -1;
                contextMenuItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the first grant result is checked, since one permission was asked for. The pending
        // row and code are cleared afterwards in every case, including codes passed to super.
        switch (requestCode) {
            case REQUEST_PERMISSION_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(contextMenuItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_PERMISSION_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(contextMenuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_PERMISSION_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(contextMenuItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        contextMenuItemIndex = -1;
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // pendingItem is saved only while set; onCreate treats its presence as an open track-info
        // fetch.
        if (pendingItem != null)
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise none
        // is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS, refreshSpinning);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState)
    {
        // All restoring is done in onCreate.
        super.onRestoreInstanceState(outState);
    }

    /**
     * On return from a stop, manager-built playlists are refreshed: ads are refreshed, an EXPANDED
     * status triggers a fresh expansion, and a SAVED status reloads a saved file up to a day old.
     * Other statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refreshAds();

            PlaylistStatus status = Radio110970_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * Managed dialogs are built once per id and reused; onPrepareDialog fills them each time they
     * are shown, and removeDialog discards one so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;

            case STATE_DIALOG_TRACK_INFO:

                    // OK and cancel both clear showingTrackInfo, so the saved state no longer
                    // forces an immediate playlist reload.
                    DialogInterface.OnClickListener dismiss = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    };

                    LayoutInflater inflater = LayoutInflater.from(this);
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                    dialog =
                            new AlertDialog.Builder(this).
                                    setTitle(R.string.track_info_dialog_title).
                                    setView(trackInfoView).
                                    setPositiveButton(android.R.string.ok, dismiss).
                                    setOnCancelListener(new DialogInterface.OnCancelListener() {

                                        @Override
                                        public void onCancel(DialogInterface dialog)
                                        {
                                            showingTrackInfo = false;
                                        }
                                    }).
                                    create();
                break;

            case STATE_DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops a running fetch and removes the dialog so it is built fresh
                // next time. With no task, cancelling just closes it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (metaDataTask != null) {
                            metaDataTask.cancel(true);
                            metaDataTask = null;
                            pendingItem = null;
                            removeDialog(STATE_DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
        }

        return dialog;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Each section is hidden when its value is empty. showTrackInfo always clears artist,
        // album and year; only a file's tags (Radio110970$16) fill them.
        if (id == STATE_DIALOG_TRACK_INFO) {
            if (!showingTrackInfo || trackInfoView == null)
                return;

            // Set the dialog title
            TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
            // An empty title shows the track_has_no_title string.
            if (title != null)
                title.setText(
                    trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));

            View heading;
            View line;
            TextView text;

            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView)trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (text != null)
                    text.setVisibility(View.GONE);
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView)trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (text != null)
                    text.setVisibility(View.GONE);
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView)trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear == null || trackInfoYear.length() == 0) {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (text != null)
                    text.setVisibility(View.GONE);
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (text != null)
                    text.setVisibility(View.GONE);
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView)trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (text != null)
                    text.setVisibility(View.GONE);
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    // Scrolling is posted so it runs after layout, when the text has its height.
                    // It happens only when a description is shown.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {

                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
        else if (id == STATE_DIALOG_GETTING_TRACK_INFO) {

            // Starts the fetch for the item chosen from the context menu. Each listener clears
            // metaDataTask and shows the result in the info dialog, which closes this dialog.
            // Managed dialogs are rebuilt by the framework after a restart, so this runs again and
            // fetches again for the restored pendingItem.
            final AudioItem item = pendingItem;

            if (item != null) {

                // Live streams with a new URL get a stream statistics query; other live streams
                // show the info dialog with no stream details.
                if (item.type.isLiveStream()) {

                    if (isNewUrl(item.uri)) {

                        pendingItem = item;

                        StreamInfoTask.ResultListener listener = new Radio110970$15(this, item);

                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        metaDataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                pendingItem = item;

                TrackInfoCallback listener = new Radio110970$16(this, item);

                // Bundled assets are read under the playlist folder. Example: folder "f" and URI
                // "a.mp3" open "f/a.mp3"; an empty folder leaves the URI as it is.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    metaDataTask = assetTask;

                    try {
                        String assetPath = item.uri;

                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && ! "".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }

                        // openFd can throw IOException, for example for a missing asset.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();

                        // On failure the fetch is dropped and the dialog shows the item with no
                        // tags, through a posted runnable.
                        clearPendingInfo();

                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run()
                                {
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other item is treated as remote and its tags are fetched from the URI.
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                metaDataTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // Reached with no pendingItem, for example after cancelling. The progress dialog is
            // removed on a later turn of the main loop, not from inside its own prepare call, with a
            // toast that no track info was got.
            if (handler != null)
                handler.post(new Radio110970$18(this));
        }
    }

    /**
     * Undoes onStart in full. The playlist is saved unless the manager is still saving or
     * expanding, the cache sync is cancelled, both services are unbound, all three receivers are
     * unregistered, cached views are dropped, and blinking, the progress loop and the spinner are
     * stopped. Resetting serviceStarted lets the next onStart bind again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable) {
            if (! Radio110970_PlaylistManager.isSavingOrExpanding(this)) {

                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarted = false;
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
        trackTitleView = null;
        seekBar = null;
        // The blink timer and progress loop are stopped only when the time view was found; the
        // view is made visible in case a blink left it hidden.
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        // The info fetch is cancelled here, not in onStop, so a fetch can finish while the screen
        // is only stopped.
        if (metaDataTask != null) {
            metaDataTask.cancel(true);
            metaDataTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }
}
