/*
 * Runs the radio screen: it shows a playlist in a RecyclerView and drives playback through a bound
 * AudioService by sending it action intents. It also uses a bound AudioCacheService to download,
 * cancel, delete and track cached copies of tracks. The playlist is either built at once from
 * resource arrays or loaded or expanded in the background by Radio110966_PlaylistManager, whose
 * local broadcasts replace currentPlaylist and pass it to the service. The lifecycle needs a set
 * order: onCreate builds or requests the playlist, onStart binds both services and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters. Context-menu actions lead to
 * ringtone setting through a write-settings step and then a storage-permission step, to sharing,
 * to track-info dialogs and to cache operations, with pendingType and pendingTrack carrying the
 * request across those steps.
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
 * The activity is its own click listener for the play, pause and stop buttons. refreshAdapter
 * passes it to PlaylistAdapter, so row clicks arrive in onItemClick and context menus are built in
 * onCreateItemContextMenu.
 */
public class Radio110966 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;

    /**
     * onStart creates and registers each receiver only while its field is null, and onStop
     * unregisters it and sets it back to null, so each is registered at most once per start and
     * stop cycle.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A fresh task starts each time the cache service connects. onStop cancels it and clears the
     * field.
     */
    private CacheSyncTask cacheTask;

    /**
     * Shared by all instances because it is static. It is used only by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

    /**
     * -1 means not yet resolved. onCreate looks it up once, and it is then passed to
     * AppUtils.getAppName when share text falls back to the app name.
     */
    int appAccentColor = -1;
    /**
     * Set by onToolbarSwatchReady and used as the control bar background.
     */
    private int swatchColor;
    /**
     * Holds the context-menu group (1 ringtone, 2 notification, 3 alarm) waiting on a permission
     * step, or -1 when nothing is pending. ensureStoragePermissionAndSet also uses it as the
     * permission request code.
     */
    private int pendingType = -1;
    private View trackInfoView;
    /**
     * Playlist position that goes with pendingType. Every path that clears one clears the other,
     * so both are -1 or both are set.
     */
    private int pendingTrack = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state and compared against the no_track string by the audio receiver.
     */
    private String statusText;
    /**
     * Vertical scroll of the track-info description. It is saved on rotation and reapplied by a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set in cacheConnection and cleared on disconnect or in onStop. onStart binds the cache
     * service only while this is false.
     */
    private boolean cacheBound;
    /**
     * A single Toast that showToast reuses, so rapid mode toggles replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Starting tint for the controls until applyThemeColor resolves a theme or swatch color.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * playerBound turns true only once the service has connected. bindRequested covers the time
     * between bindService and that callback, so onStart does not bind twice. onStop clears both
     * after unbinding.
     */
    private boolean playerBound = false;
    private boolean bindRequested = false;
    /**
     * Result of Playlist.isExpandable on the track resource arrays. When true, the playlist goes
     * through the playlist manager (load, expand, save); otherwise onCreate builds it directly. It
     * survives rotation through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * These four flags gate context-menu entries and are checked again when an entry is chosen.
     * With these starting values, the ringtone, notification and alarm entries are not offered and
     * sharing is.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Current phase of the paused-time blink, flipped on each progressBlinker tick.
     */
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed on the main thread. It posts dialog work from
     * lookup callbacks back to that thread.
     */
    private final Handler handler = new Handler();
    /**
     * True only on a fresh creation that did not come from a notification. It is consumed, and set
     * false, the first time a connected service and a playlist are both present.
     */
    private boolean autoPlayOnStart;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * The trackInfo strings are the content of dialog 2. showTrackInfo fills them, onPrepareDialog
     * reads them, and they are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URI of the last live stream whose lookup gave no info. It is volatile because it is written
     * from the lookup listener and read when the next lookup is prepared.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched. A non-null value means a lookup is in progress. It is
     * saved as a parcelable so that after rotation onCreate knows the progress dialog was up.
     */
    AudioItem trackInfoItem;
    /**
     * The running info lookup. Cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * True while dialog 2 is shown. Its OK button and cancel listener set it false, and
     * showTrackInfo sets it true.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set in playerConnection and cleared in onDestroy. While it is null, the transport buttons
     * and most menu actions do nothing.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * The playlist this screen shows. It is replaced by manager broadcasts or by the service's own
     * instance when the two match, so the adapter and service must be told after each replacement.
     */
    private Playlist currentPlaylist;
    private CacheServiceHolder cacheHolder;
    /**
     * Null when the refresh action was removed from the menu or the menu has not been created yet.
     * updateRefreshMenu and hideRefreshAction handle that case.
     */
    private MenuItem refreshMenuItem;
    /**
     * True for expandable playlists. It decides whether onCreateOptionsMenu keeps the refresh
     * item.
     */
    private boolean needRefreshAction;
    /**
     * Set when refresh progress was requested before the menu existed, so onCreateOptionsMenu can
     * expand the refresh item once it is built.
     */
    private boolean startProgressWhenReady;
    /**
     * Looked up lazily by the audio receiver. onStop clears it so the next lookup finds the
     * current view.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Display rotation captured at the end of onCreate. It stays -1 if no default display is
     * returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh creation,
     * or -1. It is consumed once, by playerConnection or refreshAdapter, whichever runs with both
     * service and playlist present.
     */
    private int autoPlayTrack = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio110966_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Whether the parent screen can be reached is decided by the shared NavigationHelper, using
     * the key material.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the share text for an item. With a title, any non-empty album, artist and year (as
     * program, host and location) are added in parentheses in that order: title Song, album
     * Show and year 1999 give "Song (Show, 1999)". A shareable URL is appended after a space.
     * Without a title the URI alone is used. The result is always wrapped in the listening_to
     * string, including when the item is null.
     */
    private String buildNowPlayingText(AudioItem item) {
        String str = "";
        if ( item != null ) {
            String title = item.title;
            if ( title != null && title.length() > 0 ) {
                String program = item.album;
                String host = item.artist;
                String location = item.year;
                boolean hasProgram = program != null && program.length() > 0;
                boolean hasHost = host != null && host.length() > 0;
                boolean hasLocation = location != null && location.length() > 0;
                String titleWithInfo = title;
                // Only a host present: title Song and artist Host give Song (Host). Only a year
                // gives Song (1999). With no extra fields the title stays unbracketed.
                if ( hasProgram || hasHost || hasLocation ) {
                    titleWithInfo = title + " (";
                    if ( hasProgram ) {
                        titleWithInfo = titleWithInfo + program;
                        if ( hasHost ) {
                            titleWithInfo = titleWithInfo + ", " + host;
                        }
                        if ( hasLocation ) {
                            titleWithInfo = titleWithInfo + ", " + location;
                        }
                    } else if ( hasHost ) {
                        titleWithInfo = titleWithInfo + host;
                        if ( hasLocation ) {
                            titleWithInfo = titleWithInfo + ", " + location;
                        }
                    } else if ( hasLocation ) {
                        titleWithInfo = titleWithInfo + location;
                    }
                    titleWithInfo = titleWithInfo + ")";
                }
                str = titleWithInfo;
                // With a link the URI follows the bracketed title. For example, Song (Show) with
                // uri u becomes Song (Show) u before it is wrapped.
                if ( item.hasLink() ) {
                    String fullTitle = titleWithInfo;
                    if ( fullTitle.length() > 0 ) {
                        fullTitle = fullTitle + " ";
                    }
                    str = fullTitle + item.uri;
                }
            } else {
                // No title: a null or empty URI leaves str as the empty string, and that empty
                // value is what gets wrapped in listening_to.
                String url = item.uri;
                if ( url != null && url.length() > 0 ) {
                    str = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[] {str});
    }

    /**
     * First step of setting a sound once write-settings access is held. It records the pending
     * type and position so that a rationale dialog or onRequestPermissionsResult can finish the
     * job later. The type also serves as the permission request code, so results come back as 1, 2
     * or 3. Menu type 3 (alarm) maps to setRingtoneFromItem type 4, while 1 and 2 pass through
     * unchanged, matching the RingtoneManager type values.
     */
    private void ensureStoragePermissionAndSet(int ringtoneType, int position) {
        this.pendingType = ringtoneType;
        this.pendingTrack = position;
        // A result other than 0 (PERMISSION_GRANTED) means storage write access is still missing.
        if ( ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0 ) {
            // When the platform says a rationale should be shown, the explanation dialog comes
            // first. Otherwise the request is made straight away with the type as its request
            // code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                        // -1 is the positive button and falls through to the permission request.
                        // -2 (negative) and any other value drop the pending request.
                        switch (paramAnonymousInt) {
                            default:
                            case -2:
                                Radio110966.this.pendingType = -1;
                                Radio110966.this.pendingTrack = -1;
                                return;
                            case -1:
                                break;
                        }
                        // The request code is read back from the field, which still holds the type
                        // recorded at the start of this method.
                        ActivityCompat.requestPermissions(Radio110966.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio110966.this.pendingType);
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
                        Radio110966.this.pendingType = -1;
                        Radio110966.this.pendingTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // Permission already held: the sound is applied at once and the pending fields are
            // cleared, since no callback will follow.
            switch (ringtoneType) {
                default:
                    break;
                case 1:
                    setRingtoneFromItem(position, 1);
                    break;
                case 2:
                    setRingtoneFromItem(position, 2);
                    break;
                case 3:
                    setRingtoneFromItem(position, 4);
                    break;
            }
            this.pendingType = -1;
            this.pendingTrack = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. maxAge is the maximum age, in
     * milliseconds, sent with the request. PlaylistManagerReceiver handles the outcome.
     */
    private void loadPlaylist(long maxAge) {
        Intent localIntent = new Intent("com.fenvanix.texasusa.Radio110966.PlaylistManager.action.LOAD", null, this, Radio110966_PlaylistManager.class);
        localIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110966_playlist.json");
        localIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // Nothing comes back here. PlaylistManagerReceiver receives PLAYLIST_LOADED, or
        // PLAYLIST_NOT_LOADED, in which case it falls back to expandPlaylist.
        startService(localIntent);
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, which can be
     * different objects. It then stores the enum name under PLAYLIST_MODE, where getPlaylistMode
     * reads it back. A toast appears only for a non-empty message, so menu callers pass null to
     * stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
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
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes at once, so an immediate getPlaylistMode call, as the shuffle
                // button makes on its next press, sees the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, except the service is updated through setRepeatMode and the
     * value is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu, where the group id encodes the action and the item id encodes
     * the playlist position. onContextItemSelected decodes both. An invalid position leaves the
     * menu empty, and a null item gets a generic header and no track-info or download entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu paramContextMenu, int position) {
        if ((this.currentPlaylist != null) && (this.currentPlaylist.isValidIndex(position)))
        {
            AudioItem item = this.currentPlaylist.getItem(position);
            if (item != null)
            {
                paramContextMenu.setHeaderTitle(item.title);
                paramContextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, so devices reporting no phone type never
            // see it.
            if ((this.ringtoneAllowed) && (hasPhoneService())) {
                paramContextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                paramContextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                paramContextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                paramContextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The download, cancel and delete entries appear only for downloadable tracks that are
            // not live streams.
            if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
                paramContextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                paramContextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                paramContextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                paramContextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Request 50 is the system write-settings screen opened from
     * showWriteSettingsPermissionDialog. On return, if access is now granted and a request is
     * pending, it moves on to the storage-permission step. If access was refused, the pending
     * request is dropped. super is called in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent paramIntent)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((this.pendingType != -1) && (this.pendingTrack != -1)) {
                    ensureStoragePermissionAndSet(this.pendingType, this.pendingTrack);
                }
            }
            else
            {
                this.pendingType = -1;
                this.pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, paramIntent);
    }

    @Override
    public void onClick(View paramView)
    {
        if (paramView != null)
        {
            int viewId = paramView.getId();
            if (viewId == R.id.play)
            {
                // Play needs a connected service. It hands over the current playlist and starts
                // playback at the playlist's current index, or 0 when there is no playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.currentPlaylist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (this.audioService != null)
                {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (this.audioService != null)
                {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // When the service is playing this playlist, the previous action goes to the
                // service. Otherwise only the local index moves and the rows are redrawn to show
                // the new selection, without starting playback.
                if (isPlayingPlaylist())
                {
                    Intent previousIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(previousIntent);
                }
                else if (this.currentPlaylist != null)
                {
                    this.currentPlaylist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                // Mirrors prev: the service advances when it owns this playlist, and otherwise the
                // local playlist steps with reason MANUAL.
                if (isPlayingPlaylist())
                {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(nextIntent);
                }
                else if (this.currentPlaylist != null)
                {
                    this.currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // The toggle reads the persisted mode, not the playlist field. SEQUENTIAL becomes
                // SHUFFLE, and any other value becomes SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist
                // or a null mode counts as OFF, so the first press shows repeating_current_song.
                Playlist.RepeatMode localRepeatMode = Playlist.RepeatMode.OFF;
                if ((this.currentPlaylist != null) && (this.currentPlaylist.repeatMode != null)) {
                    localRepeatMode = this.currentPlaylist.repeatMode;
                }
                switch (localRepeatMode)
                {
                    default:
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                }
            }
        }
    }

    /**
     * The item id carries the playlist position set in onCreateItemContextMenu. An id of -1 did
     * not come from that menu and goes to super. Handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem paramMenuItem)
    {
        int position = paramMenuItem.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(paramMenuItem);
        }
        switch (paramMenuItem.getGroupId())
        {
            // Groups 1 to 3 first need write-settings access. Without it a dialog leads to the
            // system settings screen and onActivityResult resumes. With it the flow moves straight
            // to the storage-permission step.
            case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionAndSet(1, position);
                    } else {
                        showWriteSettingsPermissionDialog(1, position);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionAndSet(2, position);
                    } else {
                        showWriteSettingsPermissionDialog(2, position);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionAndSet(3, position);
                    } else {
                        showWriteSettingsPermissionDialog(3, position);
                    }
                }
                break;
            // Share builds the item text with buildNowPlayingText, uses the app name line when
            // that text is empty, and starts a plain-text ACTION_SEND. Missing playlists or items
            // only show a toast.
            case 4:
                if (this.shareAllowed)
                {
                    Intent localIntent = null;
                    if (this.currentPlaylist != null)
                    {
                        AudioItem item = this.currentPlaylist.getItem(position);
                        if (item != null)
                        {
                            String text = buildNowPlayingText(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));
                            }
                            localIntent = new Intent("android.intent.action.SEND");
                            localIntent.setType("text/plain");
                            localIntent.putExtra("android.intent.extra.TEXT", text);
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
                    if (localIntent != null) {
                        startActivity(localIntent);
                    }
                }
                break;
            // Track info stores the item and shows progress dialog 3. onPrepareDialog for id 3
            // then starts the actual lookup.
            case 6:
                if (this.currentPlaylist != null)
                {
                    AudioItem item = currentPlaylist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Download and play wraps a PLAY intent in a PendingIntent that the cache service is
            // given to fire when the download finishes. The intent carries the track index,
            // playlist id, manager prefix, optional title, and a PendingIntent that reloads the
            // saved playlist. Each PendingIntent takes its own RequestCodes.next() value, so the
            // platform does not treat the two as one pending intent.
            case 11:
                if (this.currentPlaylist != null)
                {
                    AudioItem item = this.currentPlaylist.getItem(position);
                    if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
                    {
                        int playRequestCode = RequestCodes.next();
                        Playlist playlist = this.currentPlaylist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.fenvanix.texasusa.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_ID", playlist.id);
                        }
                        String prefix = Radio110966_PlaylistManager.getActionPrefix();
                        playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fenvanix.texasusa.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio110966_PlaylistManager.createLoadIntent(this, "Radio110966_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // When the cache service is bound it is called directly. Otherwise the
                            // same request goes out as a DOWNLOAD intent with autoplay extras,
                            // which starts the service.
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: it queues the download or, without a bound cache service, starts it
            // with AUTOPLAY false.
            case 12:
                if (this.currentPlaylist != null)
                {
                    AudioItem item = this.currentPlaylist.getItem(position);
                    if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
                    {
                        if (this.cacheService != null)
                        {
                            this.cacheService.enqueueDownload(item.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancel works only while the cache service is bound. Unlike download and delete,
            // there is no intent fallback.
            case 13:
                if ((this.currentPlaylist != null) && (this.cacheService != null)) {
                    AudioItem item = this.currentPlaylist.getItem(position);
                    if (item != null)
                    {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop (16 and 17) act only when the service is playing this playlist and
            // the position is its current track. Auto-play is turned off first so the service does
            // not restart on its own.
            case 16:
                if ((this.audioService != null) && (this.currentPlaylist != null) && (this.currentPlaylist.matches(this.audioService.getPlaylist())) && (this.currentPlaylist.isCurrentIndex(position)))
                {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if ((this.audioService != null) && (this.currentPlaylist != null) && (this.currentPlaylist.matches(this.audioService.getPlaylist())) && (this.currentPlaylist.isCurrentIndex(position)))
                {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Reset progress: for the current track the service position is reset and the cached
            // progress is set to 0. For any other track only the cached progress is reset, which
            // needs the cache service. Rows are redrawn only when something was reset.
            case 18:
                if ((this.audioService != null) && (this.currentPlaylist != null)) {
                    boolean isCurrentTrack = ((this.currentPlaylist.matches(this.audioService.getPlaylist())) && (this.currentPlaylist.isCurrentIndex(position))) ? true : false;

                    boolean progressReset = false;
                    if (isCurrentTrack) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPosition();
                        if (this.cacheService != null)
                        {
                            this.cacheService.setItemProgress(this.currentPlaylist.getUri(position), 0);
                        }
                        progressReset = true;
                    }
                    else if (this.cacheService != null)
                    {
                        this.cacheService.setItemProgress(this.currentPlaylist.getUri(position), 0);
                        progressReset = true;
                    }
                    if (progressReset)
                    {
                        RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
                        if (localAdapter != null)
                        {
                            localAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete calls the bound cache service, or sends a DELETE intent carrying the item
            // URI.
            case 19:
                if (this.currentPlaylist != null)
                {
                    AudioItem item = this.currentPlaylist.getItem(position);
                    if (item != null) {
                        if (this.cacheService != null)
                        {
                            this.cacheService.deleteCachedFile(item.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(paramMenuItem);
        }
        return true;
    }


    @Override
    public void onCreate(Bundle paramBundle)
    {
        super.onCreate(paramBundle);
        // Fetched first because onStart registers every receiver through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio110966_activity_title);
        ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
        if (localViewStub != null)
        {
            // Swaps the radio control layout into the stub. setInflatedId(-1), which is
            // View.NO_ID, lets the inflated view keep the id from its own layout.
            localViewStub.setLayoutResource(R.layout.radio_controls);
            localViewStub.setInflatedId(-1);
            View localView = localViewStub.inflate();
            if (localView == null) {
                // 8 is View.GONE, so a stub that inflated nothing takes no space.
                localViewStub.setVisibility(8);
            }
        }
        // Each control button is looked up once and gets this activity as its click listener.
        // Buttons missing from the layout are skipped.
        if (this.playButton == null) {
            this.playButton = ((ImageButton)findViewById(R.id.play));
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton)findViewById(R.id.pause));
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = ((ImageButton)findViewById(R.id.stop));
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 means the accent color has not been resolved yet; it is looked up once.
        if (appAccentColor == -1 ) {
            this.appAccentColor = AppUtils.getAccentColor(this);
        }
        boolean showingTrackInfo;
        // Restores dialog, track-info, status and refresh state after recreation. The saved status
        // text is pushed back into the title view at once.
        if (paramBundle != null)
        {
            showingTrackInfo = paramBundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = paramBundle.getString("LastBad7Html");
            this.trackInfoItem = paramBundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null)
            {
                // The local flag turns true when a lookup was in progress. Together with the field
                // it chooses maxAge 0 below, so the playlist reloads whatever its age.
                showingTrackInfo = true;
            }
            trackInfoTitle = paramBundle.getString("TrackInfoTitle");
            trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
            trackInfoArtist = paramBundle.getString("TrackInfoArtist");
            trackInfoYear = paramBundle.getString("TrackInfoYear");
            trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
            trackInfoDescription = paramBundle.getString("TrackInfoDescription");
            trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
            statusText = paramBundle.getString("StatusText");
            if ( statusText != null ) {
                setTrackTitle(this.statusText);
            }
            startProgressWhenReady = paramBundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
            playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }
        Intent localIntent = getIntent();
        boolean fromNotification = false;
        if ( localIntent != null)
        {
            // The auto-play extra is honoured only on a fresh creation, so a rotation does not
            // replay the track.
            this.autoPlayTrack = (paramBundle == null) ? localIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = localIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayOnStart = (paramBundle == null && !fromNotification);
        // When no load is already running, an expandable playlist is requested from the manager,
        // and otherwise it is built here from the resource arrays and shown at once.
        if (!Radio110966_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio110966_track_types, R.array.Radio110966_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                long maxAge;
                // A fresh launch has both flags false and gives 86400000 ms, which is 24 hours.
                // Either flag set gives 0.
                if ((!this.showingTrackInfo) && (!showingTrackInfo)) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio110966/radio_playlist_481928_504518_110966";
                // The built playlist takes its files, titles, descriptions and types from four
                // parallel resource arrays, with shuffle from preferences and repeat OFF.
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio110966_track_files, R.array.Radio110966_track_titles, R.array.Radio110966_track_descriptions, R.array.Radio110966_track_types);
                resourceExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                resourceExpander.shuffleMode = shuffleMode;
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                Playlist playlist = resourceExpander.build();
                currentPlaylist = playlist;
                refreshAdapter();
            }
        }
        else
        {
            // A load is already running, for example after rotation. Flags are recomputed only on
            // a fresh creation, since a restored bundle already holds them, and refresh progress
            // is shown.
            if (paramBundle == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio110966_track_types, R.array.Radio110966_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio110966_PlaylistManager.isLoading(this)) {
                updateRefreshMenu();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust music volume on this
        // screen.
        setVolumeControlStream(3);
        LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, localLinearLayout);
        WindowManager wm = (WindowManager)getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if ( display != null ) {
            rotation = display.getRotation();
        }
        // -1 makes applyThemeColor take the foreground color of the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows progress during the lookup. Both are managed
     * dialogs, so onPrepareDialog fills or starts them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog localDialog;
        switch (id)
        {
            case 2:
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState look up its child views later.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                localDialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                                Radio110966.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
                                Radio110966.this.showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            case 3:
                ProgressDialog localProgressDialog = new ProgressDialog(this);
                localProgressDialog.setMessage(getString(R.string.getting_track_info));
                localProgressDialog.setIndeterminate(true);
                localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
                        // Cancelling the progress dialog stops the lookup and removes the dialog
                        // so a later showDialog(3) builds and prepares a new one.
                        if (Radio110966.this.infoTask != null) {
                            Radio110966.this.infoTask.cancel(true);
                            Radio110966.this.infoTask = null;
                            Radio110966.this.trackInfoItem = null;
                            Radio110966.this.removeDialog(3);
                        }
                    }
                });
                localDialog = localProgressDialog;
                break;
            default:
                localDialog = super.onCreateDialog(id);
                break;

        }
        return localDialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu paramMenu)
    {
        MenuInflater localMenuInflater = getMenuInflater();
        localMenuInflater.inflate(R.menu.radio_list_options_menu, paramMenu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar. When sharing is
        // hidden, the item is removed.
        if (this.shareMenuVisible)
        {
            MenuItem shareMenuItem = paramMenu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(2);
            }
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(2);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            paramMenu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists. If progress was requested before
        // the menu existed, it is expanded now.
        if (this.needRefreshAction)
        {
            this.refreshMenuItem = paramMenu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                updateRefreshMenu();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            paramMenu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Loads the content ad into the same layout that onCreate filled.
        super.onDelayedAdLoad();
        LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, localLinearLayout);
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running lookup and drops the item and service references, so code reached
        // after destruction finds neither.
        if (this.infoTask != null)
        {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem paramMenuItem)
    {
        // i stays 1 when this method handles the item, and 0 sends the item on to super. The
        // shuffle cases set 0 after changing the mode, so super also sees those items.
        int i = 1;
        switch (paramMenuItem.getItemId())
        {
            default:
                i = 0;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position and playback state first, then asks the
                // manager to rebuild the playlist.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The repeat entries need a playlist. Without one they fall through to super.
            case R.id.repeat_mode_single:
                if (this.currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    i = 0;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.currentPlaylist  != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    i = 0;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    i = 0;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                i = 0;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                i = 0;
                break;
            case R.id.stop:
                if (this.audioService != null)
                {
                    Intent localIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(localIntent);
                }
                break;
            case R.id.share:
                // Share prefers what the service is playing: its now-playing text unless it equals
                // no_track, followed by the item URI when the item has a link. With no active
                // service it uses the current item of the local playlist. An empty result falls
                // back to the app name line.
                String nowPlayingText = "";
                if ((this.audioService != null) && (this.audioService.isActive()))
                {
                    String serviceText = this.audioService.getNowPlayingText();
                    if ((serviceText != null) && (serviceText.length() > 0) && (!serviceText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = getString(R.string.listening_to, serviceText);
                    }
                    AudioItem localAudioItem = this.audioService.getCurrentItem();
                    if ((localAudioItem != null) && (localAudioItem.hasLink()))
                    {
                        String prefix = nowPlayingText;
                        if (prefix.length() > 0) {
                            prefix = prefix + " ";
                        }
                        nowPlayingText = prefix + localAudioItem.uri;
                    }
                } else {
                    if ((this.currentPlaylist != null) && (this.currentPlaylist.getCurrentIndex() != -1))
                    {
                        AudioItem localAudioItem = this.currentPlaylist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(localAudioItem);
                    }
                }
                String shareText = nowPlayingText;
                if ( shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));
                }
                Intent localIntent = new Intent("android.intent.action.SEND");
                localIntent.setType("text/plain");
                localIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(localIntent);
                break;
        }
        if (i == 0) {
            if (!super.onOptionsItemSelected(paramMenuItem)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Each pause stores the first fully visible row and playback state, which refreshAdapter
        // reads back to restore the scroll.
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the lookup that later replaces
     * it with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog paramDialog)
    {
        super.onPrepareDialog(id, paramDialog);
        if (id == 2)
        {
            if ((this.showingTrackInfo) && (this.trackInfoView != null))
            {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    String text;
                    // An empty or missing title shows track_has_no_title instead of a blank line.
                    if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                        text = this.trackInfoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream status, description) has a heading,
                // divider and text. All three are shown (0, VISIBLE) when the value is non-empty
                // and hidden (8, GONE) otherwise, so empty sections take no space.
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                }
                else
                {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                }
                else
                {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
                {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                }
                else
                {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
                {
                    if (descHeading != null) {
                        descHeading.setVisibility(0);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(0);
                    }
                    if (descText != null)
                    {
                        descText.setText(this.trackInfoDescription);
                        descText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted because scrolling only takes effect after the dialog has been
                            // laid out. This restores the position saved before rotation.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio110966.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descHeading != null) {
                        descHeading.setVisibility(8);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(8);
                    }
                    if (descText != null) {
                        descText.setVisibility(8);
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = this.trackInfoItem;
            if (item != null)
            {
                // Live streams are queried as streams. A URI that last returned nothing skips the
                // network and shows the dialog with empty info straight away.
                if (item.type.isLiveStream())
                {
                    if (isDifferentFromLastBad(item.uri))
                    {
                        this.trackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public final void onTrackInfo(StreamInfo info)
                            {
                                // A null or empty result marks this URI as bad, so the next
                                // request for the same stream is not fetched again.
                                if ((info == null) || (info.equals(StreamInfo.empty()))) {
                                    Radio110966.this.lastBadHtml = item.uri;
                                }
                                Radio110966.this.showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask localStreamInfoTask = new StreamInfoTask(listener);
                        this.infoTask = localStreamInfoTask;
                        localStreamInfoTask.execute(new String[] { item.uri });
                    }
                    else
                    {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else
                {
                    // Non-live tracks: asset files are read through an asset file descriptor and
                    // other URIs through a remote lookup. Both report to a TrackInfoReceiver.
                    this.trackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoReceiver(this, item);
                    if (item.isAsset())
                    {
                        AssetInfoTask localAssetInfoTask = new AssetInfoTask(callback);
                        this.infoTask = localAssetInfoTask;
                        try
                        {
                            String assetPath = item.uri;
                            // The playlist folder is prefixed when set. Folder music and uri a.mp3
                            // give music/a.mp3, and an empty or null folder leaves a.mp3.
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            if ((folder != null) && (!"".equals(folder))) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
                            localAssetInfoTask.execute(new AssetFileDescriptor[] { assetFd });
                            return;
                        }
                        catch (IOException localIOException)
                        {
                            // If the asset cannot be opened, the lookup state is cleared and
                            // ShowTrackInfoRunnable is posted for the item instead.
                            localIOException.printStackTrace();
                            this.infoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask localRemoteInfoTask = new RemoteInfoTask(callback);
                        this.infoTask = localRemoteInfoTask;
                        localRemoteInfoTask.execute(new String[] { item.uri });
                        return;
                    }
                }
            }
            else if (this.handler != null) {
                // No item, for example after a restore without one: the progress dialog is removed
                // through a post, since it is still being prepared at this point.
                this.handler.post(new Runnable()
                {
                    @Override
                    public final void run() {
                        Radio110966.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu paramMenu)
    {
        return super.onPrepareOptionsMenu(paramMenu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 come from ensureStoragePermissionAndSet. A first result of 0
        // (PERMISSION_GRANTED) applies the sound, with alarm code 3 mapped to type 4. Pending
        // state is cleared whatever the code, including codes passed to super.
        switch (requestCode)
        {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setRingtoneFromItem(this.pendingTrack, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setRingtoneFromItem(this.pendingTrack, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setRingtoneFromItem(this.pendingTrack, 4);
                }
                break;
        }
        this.pendingType = -1;
        this.pendingTrack = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Returning to an expandable playlist reads the manager's status. EXPANDED expands again,
        // SAVED reloads with a one-day maximum age, and other statuses leave the playlist as it
        // is.
        if (this.playlistExpandable)
        {
            AdManager.refreshAds();
            PlaylistStatus playlistStatus = Radio110966_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle paramBundle)
    {
        super.onRestoreInstanceState(paramBundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle paramBundle)
    {
        super.onSaveInstanceState(paramBundle);
        // Written only when a lookup is in progress, so a missing key reads back as null, meaning
        // none.
        if ( this.trackInfoItem != null ) {
            paramBundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        paramBundle.putString("LastBad7Html", lastBadHtml);
        paramBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is showing.
        // Otherwise the key is absent and onCreate defaults it to 0.
        if ((showingTrackInfo) && (this.trackInfoView != null))
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                paramBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        paramBundle.putString("TrackInfoTitle", trackInfoTitle);
        paramBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        paramBundle.putString("TrackInfoArtist", trackInfoArtist);
        paramBundle.putString("TrackInfoYear", trackInfoYear);
        paramBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        paramBundle.putString("TrackInfoDescription", this.trackInfoDescription);
        paramBundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        paramBundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        paramBundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // 1 is Context.BIND_AUTO_CREATE, so binding also creates the service. bindRequested blocks
        // a second bind while the first is still connecting.
        if ((!this.playerBound) && (!this.bindRequested))
        {
            this.bindRequested = true;
            Intent localIntent = new Intent("com.fenvanix.texasusa.audio.action.START", null, this, AudioService.class);
            localIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
            bindService(localIntent, this.playerConnection, 1);
        }
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
        }
        IntentFilter iFilter;
        if (this.audioServiceReceiver == null)
        {
            iFilter = new IntentFilter("com.fenvanix.texasusa.broadcast.STATE_CHANGED");
            iFilter.addAction("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.fenvanix.texasusa.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.fenvanix.texasusa.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.fenvanix.texasusa.broadcast.ERROR");
            // The filters name the DEFAULT category. Receivers join only while the field is null,
            // which keeps them from being registered twice.
            iFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, iFilter);
            }
        }
        IntentFilter ringtoneFilter;
        if (this.ringtoneReceiver == null)
        {
            ringtoneFilter = new IntentFilter("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenvanix.texasusa.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        IntentFilter playlistFilter;
        if (this.playlistReceiver == null)
        {
            playlistFilter = new IntentFilter("com.fenvanix.texasusa.Radio110966.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fenvanix.texasusa.Radio110966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenvanix.texasusa.Radio110966.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fenvanix.texasusa.Radio110966.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenvanix.texasusa.Radio110966.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Before the service connects this does nothing, because it needs a service playing this
        // playlist. playerConnection calls it again once connected.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The playlist is saved on every stop, unless the manager is already saving or expanding
        // and will write the file itself.
        if ((this.playlistExpandable) && (!Radio110966_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (this.cacheTask != null)
        {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.playerBound)
        {
            unbindService(this.playerConnection);
            this.playerBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound)
        {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Clearing the cached views makes the next setTrackTitle and setCurrentTimeText look them
        // up again. A null title view also lets updateNowPlayingUi reload the title from the
        // service.
        this.trackTitleView = null;
        this.seekBar = null;
        // Stops the paused blink, leaves the time visible, and removes any scheduled progress tick
        // so nothing updates views after stop.
        if ((this.progressBlinker != null) && (this.timeCurrentView != null))
        {
            this.progressBlinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // -1 means no swatch color, and the control bar keeps its background. textColor goes to
        // applyThemeColor, where -1 means the toolbar theme color.
        if (color != -1)
        {
            this.swatchColor = color;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        public SetRingtoneReceiver() {}

        @Override
        public void onReceive(Context paramContext, Intent paramIntent)
        {
            String action = paramIntent.getAction();
            if (!"com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvanix.texasusa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns the manager's load, expand and error broadcasts into playlist, adapter and service
     * updates on the main thread.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {}

        @Override
        public void onReceive(Context paramContext, Intent paramIntent)
        {
            String action = paramIntent.getAction();
            if ("com.fenvanix.texasusa.Radio110966.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before currentPlaylist is replaced. It is true when the service is
                // connected and has no playlist or one matching the old playlist, so a service
                // playing some other list keeps it.
                boolean syncService = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().matches(currentPlaylist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist = Radio110966_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio110966.this.currentPlaylist = playlist;
                    // Loaded playlists always start with repeat OFF and the shuffle mode stored in
                    // preferences.
                    Radio110966.this.currentPlaylist.repeatMode = repeatMode;
                    Radio110966.this.currentPlaylist.shuffleMode = shuffleMode;
                    // Order matters: the service playlist is synced first so the current track
                    // carries over, then the adapter is rebound, then the loaded list is saved
                    // back through the manager.
                    Radio110966.this.syncServicePlaylist(Radio110966.this.currentPlaylist);
                    Radio110966.this.refreshAdapter();
                    Radio110966.this.savePlaylist();
                    if (syncService) {
                        Radio110966.this.audioService.setPlaylist(Radio110966.this.currentPlaylist);
                        Radio110966.this.audioService.playerType = 3;
                    }
                    Radio110966.this.updateNowPlayingUi();
                    // A paused service playing this playlist gets its blink restarted, because the
                    // blink was not running while the load was under way.
                    if ((Radio110966.this.audioService != null) && (Radio110966.this.isPlayingPlaylist())
                            && (Radio110966.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            && (Radio110966.this.progressBlinker != null)) {
                        Radio110966.this.progressBlinker.start();
                    }
                }
            } else if ("com.fenvanix.texasusa.Radio110966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved playlist could not be used, the list is rebuilt from resources by
                // expansion.
                Radio110966.this.expandPlaylist();
            } else if ("com.fenvanix.texasusa.Radio110966.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED, without the save or blink steps. The refresh
                // progress is collapsed even when no playlist came back.
                boolean syncService = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().matches(currentPlaylist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist = Radio110966_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio110966.this.currentPlaylist = playlist;
                    Radio110966.this.currentPlaylist.repeatMode = repeatMode;
                    Radio110966.this.currentPlaylist.shuffleMode = shuffleMode;
                    Radio110966.this.syncServicePlaylist(Radio110966.this.currentPlaylist);
                    Radio110966.this.refreshAdapter();
                    if (syncService) {
                        Radio110966.this.audioService.setPlaylist(Radio110966.this.currentPlaylist);
                        Radio110966.this.audioService.playerType = 3;
                    }
                }
                Radio110966.this.hideRefreshAction();
            } else if (!"com.fenvanix.texasusa.Radio110966.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.fenvanix.texasusa.Radio110966.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // The status extra holds a PlaylistStatus name, and valueOf throws on a name
                    // it does not know. Only ERROR_EXPANDING changes the UI, by stopping refresh
                    // progress.
                    String statusText = paramIntent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS");
                    if (statusText != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                        switch (status) {
                            case ERROR_EXPANDING:
                                Radio110966.this.hideRefreshAction();
                                break;
                            case ERROR_SAVING:
                                break;
                            case ERROR_LOADING:
                                break;
                        }
                    }

                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {}

        @Override
        public void onReceive(Context paramContext, Intent paramIntent) { }
    }

    /**
     * Reacts to service broadcasts only while the service is playing this activity's playlist.
     * Broadcasts about other playlists are dropped before the action is read.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {}

        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            String action = paramIntent.getAction();
            if (!Radio110966.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.fenvanix.texasusa.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = paramIntent.getStringExtra("com.fenvanix.texasusa.extra.STATE");
                paramIntent.getIntExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name. valueOf throws on null or an
                // unknown value.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    case Stopped:
                        // Stopped: the seek bar and time go back to zero, play is shown, and the
                        // blink stops with the time left visible. A real track title is cleared,
                        // while the no_track text stays.
                        if (seekBar == null) {
                            seekBar = ((SeekBar) findViewById(R.id.seekbar));
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseVisibility(false);
                        if ((progressBlinker != null) && (timeCurrentView != null)) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(0);
                        }
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and starts blinking the elapsed time.
                        setPlayPauseVisibility(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    case Playing:
                        // Playing refreshes the now-playing views, which also reschedules the
                        // one-second progress tick, and shows pause.
                        updateNowPlayingUi();
                        setPlayPauseVisibility(true);
                        if ((progressBlinker != null) && (timeCurrentView != null)) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(0);
                        }
                        break;
                    case Preparing:
                        // Preparing shows the service's text at once and resets progress, so the
                        // bar does not show the previous track's position.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        if ((progressBlinker != null) && (timeCurrentView != null)) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(0);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after each state change so the highlighted track matches the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.texasusa.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is moved only if a lookup has already found it. The time text
                // updates either way.
                if (seekBar != null) {
                    int seekPosition = paramIntent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = paramIntent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = paramIntent.getStringExtra("com.fenvanix.texasusa.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text that arrives while the service is
                // stopped and a real title is showing blanks the title instead.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.fenvanix.texasusa.broadcast.TRACK_CHANGED".equals(action)) {
                // Errors from the service replace the track title with their message.
                // TRACK_CHANGED broadcasts change nothing here.
                if ("com.fenvanix.texasusa.broadcast.ERROR".equals(action)) {
                    String errorMessage = paramIntent.getStringExtra("com.fenvanix.texasusa.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Brings cache records into line with files on disk and with what the service is playing, on a
     * background thread. It returns whether any record changed, so onPostExecute redraws the rows
     * only when needed.
     */
    final class CacheSyncTask
            extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set by cacheConnection before execute. The task reads the playlist and both services
         * through this reference.
         */
        Radio110966 activity;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Boolean paramBoolean) {
            // doInBackground always returns a non-null Boolean, so unboxing here is safe from
            // null. Cancelled runs skip the redraw.
            if ((!isCancelled()) && (paramBoolean.booleanValue()) && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Void... paramVarArgs)
        {
            boolean changed = false;
            if ((activity.currentPlaylist != null) && (activity.cacheService != null)) {
                // allowCache requires external storage for a cached file to count as present.
                // allowCleanup decides whether queued downloads are sent again.
                boolean allowCache = NetworkState.isExternalStorageAvailable();
                boolean allowCleanup = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // The playing item comes from the service only when it plays this playlist.
                    // Otherwise the empty AudioItem stands in, so no row counts as playing.
                    boolean matchesPlaying = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
                    AudioItem playing;
                    if (matchesPlaying) {
                        playing = activity.audioService.getCurrentItem();
                    } else {
                        playing = AudioItem.empty();
                    }
                    int count = activity.currentPlaylist.size();
                    // The loop checks for cancellation on each item, so onStop can end it early.
                    for (int i = 0; (i < count) && (!this.isCancelled()); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if ( item != null ) {
                            String uri = item.uri;
                            boolean isPlaying = item.isSameAs(playing);
                            boolean keep;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // Marked downloaded but file missing: for example, fileName empty
                                // or the file deleted leaves keep false, so the item is marked not
                                // downloaded and the pass counts as changed.
                                if (cacheItem.downloaded) {
                                    keep = (allowCache) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (!keep) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    keep = (allowCache) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (keep) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the CacheItem fetched at the top of this
                                // iteration.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are sent again only when downloads are allowed and
                                // the track is downloadable and not live.
                                if ((allowCleanup) && (status == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if (((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING)) && ((!matchesPlaying) || (!isPlaying))) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The track in play is marked STREAMING or PLAYING from the service. A
                            // paused service gives PAUSED, and any other state leaves it
                            // unchanged.
                            if ((matchesPlaying) && (isPlaying)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else {
                                    if ((activity.audioService.isPaused())) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service connected, only the file checks run. Playback states
                    // are left as they are.
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; (i < count) && (!this.isCancelled()); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if ( item != null ) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean keep = (allowCache) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (!keep) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keep = (allowCache) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (keep) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            return Boolean.valueOf(changed);
        }
    }

    /**
     * Connects the activity to AudioService. Once connected it syncs playlists and runs any
     * pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder) {
            ServiceBinder localAudioServiceBinder = (ServiceBinder) paramAnonymousIBinder;
            // The binder holds a reference to the service, and get() can return null, which the
            // checks below allow for.
            audioService = ((AudioService)localAudioServiceBinder.serviceRef.get());
            playerBound = true;
            updateNowPlayingUi();

            if (audioService != null) {
                boolean playing = isPlayingPlaylist();
                if ( playing && audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }
            // When the service already holds a non-empty matching playlist, the activity adopts
            // the service's instance so both share the index and state. An empty or missing
            // service playlist receives this activity's list instead. A non-matching one is left
            // alone.
            if ((currentPlaylist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (currentPlaylist.matches(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Auto-play happens only if the service is stopped, or paused on another playlist.
                // Reopening while paused on this playlist therefore does not restart it.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.matches(audioService.getPlaylist()));
                // An explicit track from the intent wins over the start-up default of track 0.
                // Both requests are consumed whether or not playback started.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
        {
            // Only the flag changes. The audioService reference remains until onDestroy clears it.
            playerBound = false;
        }
    };

    /**
     * Connects AudioCacheService. The cache must be selected and loaded before the sync task reads
     * cache records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder) {
            cacheService = ((AudioCacheService)((ServiceBinder) paramAnonymousIBinder).serviceRef.get());
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadCache("Radio110966_cache.dat");
            // A new task runs on every connection, since an AsyncTask can run only once.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio110966.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
        {
            cacheBound = false;
            cacheHolder = null;
        }
    };

    /**
     * From API 23, changing system sounds needs Settings.System.canWrite. Below that no runtime
     * check is made and true is returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Reports telephony absent only when TelephonyManager says phone type 0 (PHONE_TYPE_NONE). A
     * missing manager counts as having a phone.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
        if ((localTelephonyManager != null) && (localTelephonyManager.getPhoneType() == 0)) {
            result = false;
        }
        return result;
    }

    /**
     * Expanding the refresh item's action view shows progress. Without a menu item the request is
     * remembered for onCreateOptionsMenu.
     */
    private void updateRefreshMenu() {
        boolean deferUpdate = false;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        } else {
            deferUpdate = true;
        }
        this.startProgressWhenReady = deferUpdate;
    }

    /**
     * Collapses progress and drops any deferred request, so a later menu build does not show a
     * stale spinner.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Syncs the title, elapsed time, buttons and progress tick with the service, but only while
     * the service plays this playlist.
     */
    private void updateNowPlayingUi() {
        int position;
        if ((this.audioService != null) && (isPlayingPlaylist())) {
            if (this.audioService.isActive()) {
                // The title is loaded only while no title view is cached, that is on the first
                // call after onStop or playTrack, so broadcast titles are not overwritten.
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                position = this.audioService.getPosition();
                // -1 from the service means no position, which shows 0:00.
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if ((this.audioService.isPlaying()) && (this.timeCurrentView != null)) {
                    // Removing before posting keeps repeated calls from stacking several
                    // one-second loops.
                    this.timeCurrentView.removeCallbacks(this.progressUpdater);
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            setPlayPauseVisibility(this.audioService.isPlaying());
        }
    }

    /**
     * The intent carries only the file name, so the playlist goes through the manager's static
     * current playlist, set before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.fenvanix.texasusa.Radio110966.PlaylistManager.action.SAVE", null, this, Radio110966_PlaylistManager.class);
        saveIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110966_playlist.json");
        Radio110966_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        startService(saveIntent);
    }

    // Hands the given playlist to the audio service, keeping its current track and state when it is the same playlist.
    private void syncServicePlaylist(Playlist playlist) {
        if ((this.audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Same instance: index and state are already shared. Different instances are
                // handed over only when they match.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // The service's own index is used when its item is the item actually playing.
                    // Otherwise the new list is searched by item, then by URI. For example, the
                    // playing item at position 5 of the new list gives index 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if ((currentIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem()))) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state, so the handed-over playlist reports playing
                // or paused correctly.
                playlist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Records the pending request, then offers to open the system write-settings screen for this
     * package. The positive button launches it with request code 50, which onActivityResult
     * handles. The negative button, any other button and cancel drop the request.
     */
    private void showWriteSettingsPermissionDialog(int ringtoneType, int position) {
        this.pendingType = ringtoneType;
        this.pendingTrack = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                switch (paramAnonymousInt) {
                    default:
                        Radio110966.this.pendingType = -1;
                        Radio110966.this.pendingTrack = -1;
                        break;
                    case -2:
                        Radio110966.this.pendingType = -1;
                        Radio110966.this.pendingTrack = -1;
                        break;
                    case -1:
                        Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        localIntent.setData(Uri.parse("package:com.fenvanix.texasusa"));
                        Radio110966.this.startActivityForResult(localIntent, 50);
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
                Radio110966.this.pendingType = -1;
                Radio110966.this.pendingTrack = -1;
            }
        });
    }

    /**
     * Clears the lookup state at once and then, on the main thread, swaps the progress dialog for
     * the filled track-info dialog. It runs for stream results and for the empty-info shortcut
     * alike.
     */
    private void showTrackInfo(AudioItem paramAudioItem, StreamInfo paramStreamInfo) {
        this.infoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            final StreamInfo streamInfo = paramStreamInfo;
            final AudioItem audioItem = paramAudioItem;
            this.handler.post(new Runnable()
            {
                @Override
                public final void run() {
                    Radio110966.this.removeDialog(3);
                    String lineSep = "";

                    // With stream info the song title goes after the station title, separated by
                    // two line breaks, so Station and Song give Station, a blank line, and Song.
                    if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
                        lineSep = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            Radio110966.this.trackInfoTitle = (audioItem.title + lineSep + lineSep + streamInfo.getSongTitle());
                        } else {
                            Radio110966.this.trackInfoTitle = audioItem.title;
                        }
                        // The status line says online for a non-zero status and offline for zero.
                        // It is followed by lines for current and unique listeners, peak, maximum
                        // and bitrate, all shown in the stream section.
                        lineSep = Radio110966.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep + Radio110966.this.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(streamInfo.currentListeners),
                                Integer.valueOf(streamInfo.uniqueListeners) }) + lineSep + Radio110966.this.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(streamInfo.peakListeners) }) + lineSep + Radio110966.this.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(streamInfo.maxListeners) }) + lineSep + Radio110966.this.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(streamInfo.bitrate) });
                    } else {
                        Radio110966.this.trackInfoTitle = audioItem.title;
                    }
                    // Without stream info lineSep is still empty, so the stream section is hidden.
                    // Artist, album and year are blanked, since streams only fill title, status
                    // and description.
                    Radio110966.this.trackInfoShoutcast = lineSep;
                    Radio110966.this.trackInfoArtist = "";
                    Radio110966.this.trackInfoAlbum = "";
                    Radio110966.this.trackInfoYear = "";
                    Radio110966.this.trackInfoDescription = audioItem.description;
                    Radio110966.this.trackInfoScrollY = 0;
                    Radio110966.this.showingTrackInfo = true;
                    Radio110966.this.showDialog(2);
                    Radio110966.this.isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button value.
     * Dismissing by back or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
    }

    /**
     * Shows pause only while playing this playlist and play otherwise, so exactly one of the two
     * is visible when both exist.
     */
    private void setPlayPauseVisibility(boolean playing) {
        boolean visible = false;

        if ( playing && this.isPlayingPlaylist() ) {
            visible = true;
        }
        if (this.playButton == null) {
            this.playButton = ((ImageButton)findViewById(R.id.play));
        }
        if (this.playButton != null) {
            if (visible) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton)findViewById(R.id.pause));
        }
        if (this.pauseButton != null) {
            if (visible) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * True for a non-null URI that differs from the last failed one. With lastBadHtml u1, the URI
     * u1 gives false and the lookup is skipped. A null URI also gives false.
     */
    private boolean isDifferentFromLastBad(String uri) {
        boolean result = false;
        if ((uri != null) && (!uri.equals(lastBadHtml))) {
            result = true;
        }
        return result;
    }

    /**
     * Empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * -1 takes the foreground color of the toolbar theme. If no theme resolves, the previous
     * primary color stays. The accent comes from the theme's secondary color. Play, pause and stop
     * are tinted with SRC_IN, which recolors the icon shape, and both text views take the primary
     * color.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveColor(this, theme));
                this.primaryColor = themeColor;
            }
        } else {
            this.primaryColor = themeColor;
        }
        this.accentColor = this.primaryColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveColor(this, theme), this.primaryColor);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackView = (TextView)findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(this.primaryColor);
        }
        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.primaryColor);
        }
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Toggles the elapsed time view on each tick while playback is paused.
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run() {
            if (Radio110966.this.timeCurrentView != null) {
                // 0 is VISIBLE and 4 is INVISIBLE. INVISIBLE keeps the time's space, so the layout
                // does not jump while it blinks.
                if (Radio110966.this.blinkOn) {
                    Radio110966.this.timeCurrentView.setVisibility(0);
                } else {
                    Radio110966.this.timeCurrentView.setVisibility(4);
                }
                Radio110966.this.blinkOn = !Radio110966.this.blinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second and stops rescheduling itself as soon as playback
     * is no longer playing. Without a seek bar only the time text updates.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run() {
            if ((Radio110966.this.audioService != null) && (Radio110966.this.seekBar != null)) {
                int position = Radio110966.this.audioService.getPosition();
                if (position != -1) {
                    Radio110966.this.seekBar.setProgress(position);
                    Radio110966.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Radio110966.this.seekBar.setProgress(position);
                    Radio110966.this.setCurrentTimeText("0:00");
                }
                if (Radio110966.this.audioService.isPlaying()) {
                    Radio110966.this.seekBar.postDelayed(Radio110966.this.progressUpdater, 1000L);
                }
            } else if (Radio110966.this.audioService != null) {
                int position = Radio110966.this.audioService.getPosition();
                if (position != -1) {
                    Radio110966.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Radio110966.this.setCurrentTimeText("0:00");
                }
                if (Radio110966.this.audioService.isPlaying()) {
                    Radio110966.this.timeCurrentView.postDelayed(Radio110966.this.progressUpdater, 1000L);
                }
            }
        }
    };


    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid
     * and the item is not a live stream. A ringtone, type 1, also needs telephony. The item,
     * playlist folder and type then go to SetRingtoneService, which reports back by broadcast.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        boolean sdCardPresent = "mounted".equals(Environment.getExternalStorageState());
        if (sdCardPresent) {
            if (this.currentPlaylist != null) {
                AudioItem item = null;
                if (this.currentPlaylist.isValidIndex(position)) {
                    item = this.currentPlaylist.getItem(position);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if ((!hasPhoneService()) && (ringtoneType == 1)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
                            ringtoneIntent.putExtra("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                    } else {
                        // The toast names the requested type through getRingtoneTypeName, so the
                        // type must be 1, 2 or 4 here.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String title) {
        // Stored before the view check, so the text survives for saving even when the view is
        // missing.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = ((TextView)findViewById(R.id.track_title));
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        // Looked up lazily and cached. onStop clears the cache so the view is found again later.
        if (this.timeCurrentView == null) {
            this.timeCurrentView = ((TextView)findViewById(R.id.time_current));
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }


    /**
     * Accepts only the RingtoneManager-style values 1, 2 and 4. Any other value throws
     * IllegalArgumentException, so callers map menu type 3 to 4 first.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;
        switch (type)
        {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Sets the local index, takes the item from the adapter, and does nothing without a connected
     * service. It hands over the playlist and starts playback at the position. If the service is
     * not bound yet it binds using the same play intent.
     */
    private void playTrack(int position) {
        if ( currentPlaylist != null ) {
            currentPlaylist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if ( adapter != null ) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if ( audioService != null ) {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Clearing the cached title view makes updateNowPlayingUi load the new track's
                // title.
                trackTitleView = null;
                if (!playerBound) {
                    bindRequested = true;
                    bindService(playIntent, playerConnection, 1);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    private static String getEventName() {
        // Gives radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. A template playlist with path and modes is passed through the manager's static
     * setter before the service starts. Refresh progress is shown until PLAYLIST_EXPANDED or an
     * ERROR broadcast arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.fenvanix.texasusa.Radio110966.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio110966_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio110966/radio_playlist_481928_504518_110966";
        Playlist.PlaylistLoadMode loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.loadMode = loadMode;
        Playlist.ShuffleMode mode = getPlaylistMode();
        expander.shuffleMode = mode;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio110966_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio110966_track_files);
        expandIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio110966_track_titles);
        expandIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio110966_track_descriptions);
        expandIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio110966_track_types);
        expandIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110966_playlist.json");
        expandIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        updateRefreshMenu();
    }

    private void refreshAdapter() {
        if ( recyclerView == null ) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The adapter is created once, with this activity as context and listeners. Later
            // calls only swap its playlist.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_radio110966));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.currentPlaylist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row saved by savePlaybackState, or to 0 when none was saved.
            int currentIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null ) {
                layoutManager.scrollToPosition(currentIndex);
            }
        }
        if ((this.currentPlaylist != null) && (this.audioService != null)) {
            boolean samePlaylist;
            boolean stopped;

            // Same auto-play rule as playerConnection: play when the service is stopped or paused
            // on another playlist. This runs only with a connected service, so the connection
            // handles the case where the playlist was ready first.
            if (autoPlayTrack >= 0) {
                samePlaylist = currentPlaylist.matches(audioService.getPlaylist());
                stopped = audioService.isStopped();
                if ((stopped) || ((audioService.isPaused()) && (!samePlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }
                samePlaylist = currentPlaylist.matches(audioService.getPlaylist());
                stopped = audioService.isStopped();
                if ((stopped) || ((audioService.isPaused()) && (!samePlaylist))) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file for modes, separate from getPreferences, which holds the list
        // index and playback state.
        return getSharedPreferences("com.fenvanix.texasusa.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of precedence: the stored PLAYLIST_MODE name, then the playlist's mode, then the
     * service's mode, and SEQUENTIAL when none is available. valueOf throws if the stored name is
     * not a ShuffleMode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        String stored = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (stored != null) {
            result = Playlist.ShuffleMode.valueOf(stored);
        }
        if (result == null) {
            if (this.currentPlaylist != null) {
                result = this.currentPlaylist.shuffleMode;
            } else if (this.audioService != null ) {
                result = this.audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // NO_POSITION, when no row is fully visible, is stored as 0.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( index == RecyclerView.NO_POSITION ) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.currentPlaylist != null) {
                        // The playback state name and current index are stored with the scroll
                        // position when a playlist exists.
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected and its playlist matches this activity's. Controls,
     * receivers and UI updates use it to ignore playback of other playlists.
     */
    private boolean isPlayingPlaylist() {
        boolean result = false;
        if (this.audioService != null ) {
            if (this.currentPlaylist != null) {
                if (this.currentPlaylist.matches(this.audioService.getPlaylist())) {
                    result = true;
                }
            }
        }
        return result;
    }

}
