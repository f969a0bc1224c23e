/*
 * Shows a radio station's playlist in a list and drives playback by sending intents to a bound
 * audio service, with a second bound service tracking cached downloads. The playlist is either
 * built at once from resource arrays in onCreate or loaded and expanded by a playlist manager
 * service, whose results arrive as local broadcasts in PlaylistManagerReceiver. Playback
 * broadcasts, and a polling runnable that runs once a second, keep the title, elapsed time, play
 * and pause buttons and a blinking paused display up to date. onStart binds both services and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters in reverse.
 * Context menu actions set a track as a ringtone after a write-settings and storage permission
 * chain, share it, show track info through two managed dialogs, or queue, cancel and delete cached
 * downloads.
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
 * The activity is its own click listener for the control buttons. setupPlaylistAdapter also passes
 * it to the PlaylistAdapter three times, so row taps come back through onItemClick and row
 * long-presses through onCreateItemContextMenu.
 */
public class Radio110954 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance. isParentReachable asks it whether the parent activity can be
     * reached for the "material" key.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    private CacheServiceHolder boundCacheState;
    /**
     * Looked up lazily only when a Stopped broadcast arrives, and reset to null in onStop.
     * progressUpdater and the POSITION_CHANGED handler take a different path depending on whether
     * it is null.
     */
    private SeekBar seekBar;

    // Toggles the elapsed time view on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The blink timer keeps calling this while paused. Each call shows or hides the
            // elapsed time view and then flips blinkVisible, so calls alternate between visible
            // and invisible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // The flag flips after it is applied. Because it starts false, the first tick
                // after a pause hides the time.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Refreshes the seek bar and elapsed time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // With a seek bar, the bar and the text are both updated and the next run is posted on
            // the bar. Without one, only the text is updated and the next run is posted on the
            // time view. Nothing happens until the playback service is bound.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // The code treats a position of -1 as unknown and shows "0:00" for it. The bar
                    // is still given -1 in that case.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Rescheduling happens only while the service reports it is playing, so a
                    // pause or stop ends the one-second loop. updatePlaybackInfo starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                    // The return keeps the text-only branch below from running a second time and
                    // posting a second callback chain.
                    return;
                }

                int position = audioService.getPosition();

                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Found lazily by setCurrentTime. It also carries the progressUpdater callbacks, and onStop
     * removes those from this view.
     */
    private TextView currentTimeView;

    /**
     * Cached title view. playTrack and onStop reset it to null on purpose, because
     * updatePlaybackInfo fetches the now-playing text from the service only while this field is
     * null.
     */
    private TextView trackTitleView;
    private LocalBroadcastManager localBroadcastManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet filled in. onCreate sets it once, and the share paths pass it to
     * AppUtils.getAppName when building fallback text.
     */
    int appAccentColor = -1;
    private int toolbarColor;
    /**
     * This starting value stays in place only when applyToolbarTheme is called with -1 and no
     * toolbar theme resolves. Otherwise that method overwrites it before it tints anything.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Request code of a ringtone action waiting on permissions: 1 for ringtone, 2 for notification
     * sound, 3 for alarm. -1 means none. It survives the trip to the system write-settings screen
     * and the runtime permission dialog.
     */
    private int pendingPermissionRequestCode = -1;
    /**
     * List position that goes with pendingPermissionRequestCode. Both are set together and reset
     * to -1 together.
     */
    private int pendingPermissionPosition = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and then reused. A new message replaces the text of the
     * same toast instead of building another one.
     */
    private Toast toast = null;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected or onStop. playTrack uses it
     * to choose between binding and just refreshing the display.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so that onStart does not bind a second time while a
     * connection is still pending. Only onStop clears it.
     */
    private boolean serviceBinding = false;
    /**
     * Together with the next two flags, this gates the ringtone, notification and alarm entries in
     * the context menu and the matching handlers in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * Controls the share entry in the long-press menu. shareMenuEnabled separately controls the
     * share item in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a stop clears the title.
     */
    private String statusText;

    /**
     * Built when the activity is constructed, so it posts to that thread's looper. The track-info
     * callbacks go through it to remove the progress dialog and show the info dialog.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static boolean verbose = true;

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1 for none.
     * Whichever of onServiceConnected and setupPlaylistAdapter first has both a playlist and a
     * bound service consumes it once and resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * True for a fresh launch that did not come from a notification. It asks for track 0 to start
     * once the playlist and the service are both ready.
     */
    private boolean autoPlayPending;
    private Playlist playlist;
    /**
     * True when the track resource arrays need the playlist manager to expand them. The playlist
     * then arrives asynchronously and is saved back in onStop.
     */
    private boolean playlistExpandable;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Set when the cache service connects and cleared when it disconnects or in onStop. onStart
     * binds again only while this is false.
     */
    private boolean cacheBound;
    /**
     * Set true when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    private CacheSyncTask cacheTask;
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Kept only while needRefresh is true, so that showRefreshProgress and hideRefreshProgress can
     * expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that progress was requested before the options menu existed. onCreateOptionsMenu
     * reads it and shows the progress then.
     */
    private boolean progressWhenReady;
    private boolean needRefresh;

    private View trackInfoView;
    /**
     * Fields from here to trackInfoDescription hold what the track-info dialog displays.
     * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
     * recreation.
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
     * Track whose info is being fetched. It is set before the progress dialog is shown, read by
     * onPrepareDialog case 3, and cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;

    /**
     * URI of the last live stream whose info fetch came back null or empty. isNewHtml compares
     * against it so that the same stream is not fetched again. The field is volatile, so a write
     * from the info listener is visible to reads on other threads.
     */
    volatile String lastBadHtml;

    /**
     * Builds share text as "title (album, artist, year)", leaving out the empty parts and then
     * adding the link. For example, title "Song", empty album, artist "Band" and year "1999" give
     * "Song (Band, 1999)". Without a title only the URI is used. The result is always passed
     * through the listening_to format, even when the part built here is empty.
     */
    private String describeTrack(AudioItem track) {
        String trackDescription = "";

        if (track != null) {
            String title = track.title;
            String album = track.album;
            String artist = track.artist;
            String year = track.year;


            if (title != null && title.length() > 0) {
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one of album, artist or year is
                // present. A title alone stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    trackDescription = title + " (";

                    if (hasAlbum) {
                        trackDescription += album;

                        if (hasArtist) {
                            trackDescription += ", " + artist;
                        }
                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackDescription += artist;

                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    } else if (hasYear) {
                        trackDescription += year;
                    }

                    trackDescription += ")";
                } else {
                    trackDescription = title;
                }

                // For tracks with a link, the URI follows the text after a single space.
                if (track.hasLink()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }

                    trackDescription += track.uri;
                }
            } else {
                // A track with no title falls back to its URI. If the URI is empty too, the inner
                // text stays "".
                if (track.uri != null && track.uri.length() > 0) {
                    trackDescription = track.uri;
                }
            }
        }

        trackDescription = getString(R.string.listening_to, trackDescription);

        return trackDescription;
    }

    /**
     * Stores the request first, because the rationale dialog and onRequestPermissionsResult read
     * these fields later. With storage permission already granted it acts at once and clears them.
     * Otherwise it asks for the permission, using the same code 1, 2 or 3 as the permission
     * request code, so that onRequestPermissionsResult can map it back to a ringtone type.
     */
    private void saveTrackWithPermission(int requestCode, int itemPosition) {
        pendingPermissionRequestCode = requestCode;
        pendingPermissionPosition = itemPosition;

        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setTrackAsRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsRingtone(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsRingtone(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;

                // Any other code does nothing, but the pending fields are still cleared below.
                default:
                    break;
            }

            pendingPermissionRequestCode = -1;
            pendingPermissionPosition = -1;
        } else {
            // The system says an explanation should come first. The request is then only made if
            // the user accepts the confirm dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the code from the field rather than from a
                                        // parameter. The field was set at the start of
                                        // saveTrackWithPermission.
                                        ActivityCompat.requestPermissions(Radio110954.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequestCode);
                                        break;

                                    // Declining or dismissing the dialog drops the pending
                                    // request. Nothing is then waiting in
                                    // onRequestPermissionsResult.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequestCode = -1;
                                        pendingPermissionPosition = -1;
                                        break;

                                    default:
                                        pendingPermissionRequestCode = -1;
                                        pendingPermissionPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequestCode = -1;
                                pendingPermissionPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver, and the second one triggers a full expansion.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.fenvanix.texasusa.Radio110954.PlaylistManager.action.LOAD", null,
                Radio110954.this, Radio110954_PlaylistManager.class);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110954_playlist.json");
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Called when a live stream's info fetch finishes. It clears the fetch state right away, then
     * on the handler removes the progress dialog (id 3), fills the dialog fields and shows the
     * info dialog (id 2). The fields must be set before showDialog, because onPrepareDialog reads
     * them. For example, station "Radio X" with song "Artist - Song" gives the title "Radio X", a
     * blank line, and "Artist - Song".
     */
    private void showTrackInfo(final AudioItem track, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // StreamInfo.empty() is compared by reference, so only that exact returned
                    // object counts as no information.
                    boolean isStreaming = streamInfo != null && streamInfo != StreamInfo.empty();
                    String shoutcastStatus = "";

                    if (isStreaming) {
                        String newLine = System.getProperty("line.separator");

                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? track.title + newLine + newLine + streamInfo.getSongTitle() : track.title;
                        // A nonzero status is shown as online. The listener counts, peak, maximum
                        // and bitrate follow on separate lines.
                        shoutcastStatus = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                    }

                    trackInfoShoutcast = shoutcastStatus;
                    // Artist, album and year are blanked so that onPrepareDialog hides those
                    // sections for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = isStreaming ? track.description : track.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * The same listener handles both buttons and tells them apart by the which argument.
     * Cancelling through back or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, which can be
     * separate objects. It then saves the enum name under PLAYLIST_MODE. getShuffleMode reads that
     * name back with valueOf, so renaming enum constants would break restoring saved modes. commit
     * writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode through the service's setRepeatMode and directly on the local playlist,
     * then saves the enum name under REPEAT_MODE in the audio preferences file. The toast is shown
     * only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The pause button shows only when the service is playing and also holds this activity's
     * playlist. In every other case the play button shows. For example, playing another station's
     * playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean visible = (isPlaying && isPlayingThisStation());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from the last stream whose info lookup failed. A null
     * URI counts as not new.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Explains the need first. On OK it opens the system screen that lets this package modify
     * system settings, with request code 50. onActivityResult then continues with
     * saveTrackWithPermission if the permission is now granted.
     */
    private void requestWriteSettingsPermission(int requestCode, final int itemPosition) {
        pendingPermissionRequestCode = requestCode;
        pendingPermissionPosition = itemPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI must name this application, or the settings
                                // screen would show another app's switch.
                                intent.setData(Uri.parse("package:com.fenvanix.texasusa"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequestCode = -1;
                                pendingPermissionPosition = -1;
                                break;

                            default:
                                pendingPermissionRequestCode = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionPosition = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * With -1 it takes the text color from the foreground color of the resolved toolbar theme.
     * Otherwise it uses the color passed in. The accent becomes the theme's secondary color
     * against that text color, falling back to the text color when no theme resolves. Play, pause
     * and stop are tinted with SRC_IN, which keeps their shape and replaces their color.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.resolveColor(this, themeId));

                textColor = color;
            }
        } else {
            textColor = color;
        }

        accentColor = textColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveColor(this, themeId), textColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);

        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);

        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView line = (TextView) findViewById(R.id.track_title);

        if (line != null) {
            line.setTextColor(textColor);
        }

        line = (TextView) findViewById(R.id.time_current);

        if (line != null) {
            line.setTextColor(textColor);
        }

        img = (ImageView) findViewById(R.id.stop);

        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and for the ringtone type a phone radio. Each failure shows its own long toast and
     * returns. On success SetRingtoneService is started with the item, the playlist folder and the
     * type, and its result broadcasts go to SetRingtoneReceiver.
     */
    private void setTrackAsRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();

                        return;
                    }

                    // Only the ringtone type needs a phone radio. Notification and alarm sounds
                    // are still allowed on devices without one.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        return;
                    }

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                    ringtoneIntent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    ringtoneIntent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view on first use. If the layout has no such view the text is simply not
     * shown.
     */
    private void setCurrentTime(String elapsedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(elapsedTime);
        }
    }

    /**
     * Marks the position as current, reads the track from the adapter, hands the whole playlist to
     * the service and sends the play action with the track index. If the service is not bound yet,
     * binding is started with the same intent; otherwise the display is refreshed at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem track = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            track = (AudioItem) adapter.getItem(position);
        }

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Every request from this activity sets the player type to 3, and auto-play is turned
            // off so the service plays only the requested index.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Radio110954.this, audioService.getClass());

            intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", position);
            startService(intent);

            // Forces updatePlaybackInfo to fetch the new now-playing text on its next run.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackInfo();
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so the title still survives recreation
     * through onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * On connect it takes the service from the binder, refreshes the display and restarts the
     * blink if this station is paused. It then reconciles playlists: a matching, non-empty
     * playlist in the service replaces the local one so the service's index and state win, and an
     * empty or missing one receives the local playlist. Last it handles any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackInfo();

            if (audioService != null) {
                if (isPlayingThisStation() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // A null or empty service playlist means the service has nothing loaded, so the
                // activity's playlist is handed over instead.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.matches(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto-play only starts when it would not interrupt something. The service must be
                // stopped, or paused on a different playlist. A paused session on this same
                // station is left alone.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // Both auto-play requests are reset whether or not playback started, so they
                    // run at most once per launch.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its last reference, and
            // serviceBinding stays set until onStop.
            serviceBound = false;
        }
    };

    /**
     * Selects the cache file, loads this station's cache file, and then starts CacheSyncTask to
     * check the cache records against the files on disk. The sync relies on audioCacheService
     * being set before execute.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadCache("Radio110954_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio110954.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            boundCacheState = null;
        }
    };

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        int id = 0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventName() {
        return ("Radio").toLowerCase() + "_event";
    }

    /**
     * Negative positions are dropped, so a row without an adapter position does not start
     * playback.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the list position.
     * onContextItemSelected decodes both. Group 6 is track info, 1 to 3 the sound types, 4 share,
     * 11 download and play, 12 download, 13 cancel and 19 delete.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);

            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, which matches the check in
            // setTrackAsRingtone.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // Download entries appear only for tracks that can be downloaded and are not live
            // streams, the same test the download handlers repeat.
            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Request 50 returns from the write-settings screen. If writing is now allowed and a request
     * is pending, the flow moves on to the storage permission step. Otherwise the pending request
     * is dropped. The superclass still sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequestCode != -1 && pendingPermissionPosition != -1) {
                    saveTrackWithPermission(pendingPermissionRequestCode, pendingPermissionPosition);
                }
            } else {
                pendingPermissionRequestCode = -1;
                pendingPermissionPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The control buttons map to service actions. Prev and next go to the service while it holds
     * this station's playlist. Otherwise they only move the local current index and redraw the
     * list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                default:
                    break;

                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(), null, Radio110954.this, audioService.getClass());

                        // The current index is sent, or 0 when there is no playlist.
                        intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        String eventName = getEventName();
                        String activityTitle = getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, Radio110954.this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, Radio110954.this, audioService.getClass()));
                    }
                    break;

                // isPlayingThisStation only checks that the playlists match, so this branch is
                // also taken while the service is paused or stopped on this station.
                case R.id.prev:
                    if (isPlayingThisStation()) {
                        startService(new Intent(audioService.getPreviousAction(), null, Radio110954.this, audioService.getClass()));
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
                    break;

                case R.id.next:
                    if (isPlayingThisStation()) {
                        startService(new Intent(audioService.getNextAction(), null, Radio110954.this, audioService.getClass()));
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
                    break;

                // A toggle. Anything other than SEQUENTIAL, including a saved SHUFFLE, switches
                // back to SEQUENTIAL.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no
                    // playlist the current mode counts as OFF, so the first press picks ONE_TRACK.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;

                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;

                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * The item id is the list position and the group id chooses the action, as set in
     * onCreateItemContextMenu. The sound-type groups first check the write-settings permission
     * (granted automatically below API 23) and then go through the storage permission step.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        // An item id of -1 carries no position, so the superclass handles it.
        if (position != -1) {
            switch (item.getGroupId()) {
                default:
                    return super.onContextItemSelected(item);

                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }

                    return true;

                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }

                    return true;

                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }

                    return true;

                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);

                            if (track != null) {
                                String description = describeTrack(track);

                                // describeTrack wraps its result in listening_to, and this
                                // fallback names the app when the description comes back empty.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));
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

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    return true;

                // pendingTrack must be set before showDialog(3), because onPrepareDialog case 3
                // reads it to start the info fetch behind the progress dialog.
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null) {
                            boolean isStreaming = track.type.isLiveStream();

                            pendingTrack = track;
                            showDialog(3);
                        }
                    }
                    return true;

                // Builds a play PendingIntent that fires after the download finishes. It carries
                // the index, the player type, the playlist id, the manager's action prefix, the
                // title and a second PendingIntent that reloads the saved playlist. Each
                // PendingIntent gets its own RequestCodes.next value, because intents that differ
                // only in extras and share a request code would resolve to the same PendingIntent.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = track.title;

                            Intent playIntent = new Intent("com.fenvanix.texasusa.audio.action.PLAY",
                                    null, this, AudioService.class);

                            playIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);

                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio110954_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.fenvanix.texasusa.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio110954_PlaylistManager.createLoadIntent(this,
                                    "Radio110954_playlist.json");

                            playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (autoPlayIntent != null) {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent with the autoplay intent attached starts the cache
                                // service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }

                                String eventName = getEventName();
                                String activityTitle = getActivityTitleForAnalytics();

                                return true;
                            }

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                            return true;
                        }
                    }
                    // Falling out of the switch reaches the return true below, so the menu item
                    // counts as handled even when nothing was done.
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // A plain download is queued with no autoplay. Unbound, the intent
                            // sets AUTOPLAY to false.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(track.uri);
                            } else {
                                Intent intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", track.uri);
                                intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", false);
                                startService(intent);
                            }

                            return true;
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs a bound cache service. There is no intent fallback for this
                    // case.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);

                            return true;
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(position);

                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();

                    return true;

                // Pause is sent only when the service holds this station's playlist and the chosen
                // row is its current track.
                case 16:
                    if (audioService != null && playlist != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        boolean playingSameStation = playlist.matches(audioPlaylist);
                        boolean canPause = playingSameStation && playlist.isCurrentIndex(position);

                        if (canPause) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, Radio110954.this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        boolean playingSameStation = playlist.matches(audioPlaylist);
                        boolean canStop = playingSameStation && playlist.isCurrentIndex(position);

                        if (canStop) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, Radio110954.this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;

                // For the current track the service position is reset as well. For other rows only
                // the saved cache progress is set to 0. The list is redrawn when either change was
                // made.
                case 18:
                    if (audioService != null && playlist != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        boolean playingSameStation = playlist.matches(audioPlaylist);
                        boolean canRestart = playingSameStation && playlist.isCurrentIndex(position);
                        boolean updated = false;

                        if (canRestart) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }

                            updated = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);

                                updated = true;
                            }
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();

                                return true;
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null) {
                            // The cached file is deleted through the bound service, or through a
                            // DELETE intent when the service is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", track.uri);
                                startService(intent);
                            }

                            return true;
                        }
                    }
                    break;
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the controls and list, restores dialog and menu state, reads the auto-play extras,
     * and then either builds the playlist from resources at once or leaves loading to the playlist
     * manager. The playlist and the service can become ready in either order. Both
     * setupPlaylistAdapter and onServiceConnected therefore check for pending auto-play.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio110954_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            viewStub.setInflatedId(View.NO_ID);
            View controls = viewStub.inflate();

            if (controls == null) {
                viewStub.setVisibility(View.GONE);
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

        // Unlike the buttons, the list is used without a null check. The layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not chosen yet. The color is later used to name the app in share text when
        // nothing else describes the track.
        if (appAccentColor == -1) {
            appAccentColor = AppUtils.getAccentColor(this);
        }

        // True when a track-info dialog or a fetch in progress is being restored. The playlist
        // load then passes 0 as the maximum age instead of a day.
        boolean restoringTrackInfo = false;

        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Restores the URI of the last failed stream lookup, so a recreated activity also
            // skips fetching that stream again.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // The auto-play extra is honoured only on first creation. A recreation, such as after
            // rotation, gets -1 and does not restart playback.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is not already busy, expandable playlists are loaded in the background
        // and the rest are built here.
        if (!Radio110954_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio110954_track_types, R.array.Radio110954_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // 24 * 60 * 60000 is 86,400,000 milliseconds, one day. It drops to 0 while a
                // track-info dialog is shown or being restored.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60000 : 0; // 1 day

                loadPlaylistIfStale(maxAge);
            } else {
                // This playlist needs no expansion. It is built straight from the four resource
                // arrays and the saved shuffle mode, and repeat starts OFF.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Radio110954/radio_playlist_481928_504518_110954";

                expander = expander.withResources(this,
                        R.array.Radio110954_track_files,
                        R.array.Radio110954_track_titles,
                        R.array.Radio110954_track_descriptions,
                        R.array.Radio110954_track_types);

                expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                setupPlaylistAdapter();
            }
        } else {
            // The manager is already busy. The expandable flag is worked out again only on first
            // creation, and a recreation keeps the saved value.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio110954_track_types, R.array.Radio110954_track_files);

                needRefresh = playlistExpandable;
            }

            if (Radio110954_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the text color from the toolbar theme. onToolbarSwatchReady later applies the
        // colors taken from the toolbar.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 is the track-info view and dialog 3 an indeterminate progress spinner. Managed
     * dialogs are created once and filled on every show by onPrepareDialog. removeDialog(3)
     * discards the spinner, so the next showDialog(3) builds it again and starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                    // The inflated view is kept so that onPrepareDialog can fill it and
                    // onSaveInstanceState can read its scroll position.
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                    AlertDialog.Builder builder = new AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            showingTrackInfo = false;
                                        }
                                    })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            });

                    dialog = builder.create();
                }
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the running fetch and clears it. The dialog is
                // removed, so the next request starts from scratch.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);

                                    trackInfoTask = null;
                                    pendingTrack = null;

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

        return dialog;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio110954_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Share is shown as an action only when shareMenuEnabled is true. The refresh item survives
     * only for expandable playlists, and a progress request that came before the menu existed is
     * applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Items that set changed to false fall through to the superclass, and its answer decides the
     * return value. All other handled items return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String description;
        boolean changed = true;
        int action = item.getItemId();

        switch (action) {
            default:
                changed = false;
                break;

            // Saves the list position and player state before asking the manager to rebuild the
            // playlist.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();

                break;

            case R.id.share:
                description = "";

                // While the service is active its now-playing text is preferred, unless that text
                // is the no_track placeholder. The current item's link is added after a space.
                // Otherwise the local playlist's current track is described.
                if (audioService != null && audioService.isActive()) {
                    String currentTitle = audioService.getNowPlayingText();

                    if (currentTitle != null && currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();

                    if (currentTrack != null && currentTrack.hasLink()) {
                        if (description.length() > 0) {
                            description += " ";
                        }

                        description += currentTrack.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentTrack = playlist.getCurrentItem();

                        description = describeTrack(currentTrack);
                    }
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                break;

            // Passing null as the message shows no toast. changed is false, so the superclass also
            // sees the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                changed = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                changed = false;
                break;

            // The repeat items only act when there is a playlist. Without one, the superclass gets
            // the item.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(repeatMode, null);
                } else {
                    changed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(repeatMode, null);
                } else {
                    changed = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                    setRepeatMode(repeatMode, null);
                } else {
                    changed = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Radio110954.this, audioService.getClass()));
                }

                changed = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
        }

        if (!changed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * The list position and player state are written each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Case 2 fills the info view, hiding each heading, divider and text group whose value is
     * empty. Case 3 starts the info fetch for pendingTrack. Live streams use StreamInfoTask,
     * unless their URI failed before. Packaged assets use AssetInfoTask, and other tracks use
     * RemoteInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Only fills the view while the dialog is meant to be shown, so a stale dialog
                // prepared after dismissal keeps its old text.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (title != null) {
                        String trackTitle = "";

                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackTitle = trackInfoTitle;
                        } else {
                            // An empty title is shown with the track_has_no_title text instead of
                            // leaving the line blank.
                            trackTitle = getString(R.string.track_has_no_title);
                        }

                        title.setText(trackTitle);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);

                    title = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (title != null) {
                            title.setText(trackInfoArtist);
                            title.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (title != null) {
                            title.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);

                    title = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (title != null) {
                            title.setText(trackInfoAlbum);
                            title.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (title != null) {
                            title.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);

                    title = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (title != null) {
                            title.setText(trackInfoYear);
                            title.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (title != null) {
                            title.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);

                    title = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (title != null) {
                            title.setText(trackInfoShoutcast);
                            title.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (title != null) {
                            title.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);

                    title = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (title != null) {
                            title.setText(trackInfoDescription);
                            title.setVisibility(View.VISIBLE);

                            // Scrolling is posted so that it runs after layout. The saved offset
                            // would have no effect before the text has been measured.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (title != null) {
                            title.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                if (pendingTrack != null) {
                    final AudioItem track = pendingTrack;

                    // A stream whose URI failed before skips the network and goes straight to
                    // showTrackInfo with StreamInfo.empty().
                    if (track.type.isLiveStream()) {
                        if (isNewHtml(track.uri)) {
                            pendingTrack = track;

                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamInfo info) {
                                    // A null or empty result records this URI, so later requests
                                    // for the same stream take the no-fetch path above.
                                    if (info == null || info == StreamInfo.empty()) {
                                        lastBadHtml = track.uri;
                                    }

                                    showTrackInfo(track, info);
                                }
                            };

                            StreamInfoTask infoTask = new StreamInfoTask(listener);

                            trackInfoTask = infoTask;

                            infoTask.execute(
                                    new String[]{track.uri}
                            );
                        } else {
                            showTrackInfo(track, StreamInfo.empty());
                        }
                    } else {
                        pendingTrack = track;

                        TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfo(final String title, final String album,
                                                         final String artist, final String year) {
                                // Clears the fetch state at once. The dialog work is posted to the
                                // handler.
                                trackInfoTask = null;
                                pendingTrack = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            // An empty tag title falls back to the playlist title.
                                            // Artist, album and year are shown as returned.
                                            trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = track.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;

                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        // The asset path is prefixed with the playlist folder when it has one. For
                        // example, folder "audio" and file "a.mp3" give "audio/a.mp3".
                        if (track.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(listener);

                            trackInfoTask = infoTask;

                            try {
                                String assetFilename = track.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;

                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    assetFilename = audioFolder + "/" + assetFilename;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(assetFilename);

                                infoTask.execute(
                                        new AssetFileDescriptor[]{afd}
                                );
                            } catch (IOException ex) {
                                // If the asset cannot be opened, the pending state is cleared and
                                // the info dialog shows the track's own title and description.
                                ex.printStackTrace();

                                trackInfoTask = null;
                                pendingTrack = null;

                                if (handler != null) {
                                    handler.post(new Radio110954$17(this, track));
                                }
                            }
                        } else {
                            RemoteInfoTask infoTask = new RemoteInfoTask(listener);

                            trackInfoTask = infoTask;
                            infoTask.execute(
                                    new String[]{track.uri}
                            );
                        }
                    }
                } else {
                    // With no pending track, for example after a restore that saved none, there is
                    // nothing to fetch, so the progress dialog is taken down with a failure toast.
                    if (handler != null) {
                        handler.post(new Radio110954$18(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // pendingPermissionPosition holds the item position saved by saveTrackWithPermission.
        switch (requestCode) {
            // The position comes from the pending field, which saveTrackWithPermission stored
            // before asking for the permission.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every code, whether it was granted, denied or
        // unknown.
        pendingPermissionRequestCode = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * For expandable playlists the manager's saved status decides what happens. EXPANDED rebuilds
     * the playlist, and SAVED reloads the saved one if it is older than a day. Either result comes
     * back through PlaylistManagerReceiver.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refreshAds();

            PlaylistStatus loadStatus = Radio110954_PlaylistManager.readStatus(this);

            if (loadStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (loadStatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * 60 * 60000); // 1 day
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read live from the dialog's view just before saving. The stored
     * trackInfoScrollY would otherwise still hold the offset from when the dialog was prepared.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The track being fetched is saved, so onCreate can tell a fetch was in progress and treat
        // the dialog as being restored.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with a START action and player type 3, binds the cache service,
     * and registers three local receivers for playback, ringtone and playlist-manager broadcasts.
     * Each receiver is created only while its field is null, and onStop resets the fields to null.
     * A start after a stop therefore registers them again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The binding flag keeps a second bind from starting while the first connection is still
        // pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.fenvanix.texasusa.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.fenvanix.texasusa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fenvanix.texasusa.Radio110954.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.fenvanix.texasusa.Radio110954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.texasusa.Radio110954.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.texasusa.Radio110954.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.texasusa.Radio110954.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackInfo();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is busy, cancels the
     * cache sync, unbinds both services and unregisters the receivers. It then forgets the cached
     * views, stops the blink and the one-second updater, and collapses refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding. Starting a save then would hand it
        // this activity's playlist through the shared setCurrentPlaylist.
        if (playlistExpandable && !Radio110954_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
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

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // The time view is made visible again so that a stop partway through a blink does not
        // leave it hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
        hideRefreshProgress();
    }

    /**
     * A title color of -1 leaves the control bar background as it is. The body color is still
     * passed on, and -1 there makes applyToolbarTheme fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(bodyColor);
    }

    /**
     * Puts a playlist built from the path and saved modes into the manager's shared current
     * playlist, then sends the four resource array ids and the file name. The manager expands,
     * saves, and answers with PLAYLIST_EXPANDED or ERROR. The refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.fenvanix.texasusa.Radio110954.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Radio110954_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio110954/radio_playlist_481928_504518_110954";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio110954_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio110954_track_files);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio110954_track_titles);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio110954_track_descriptions);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio110954_track_types);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110954_playlist.json");
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. It scrolls to the
     * "listIndex" saved by savePlaylistState, then runs the same auto-play rules as
     * onServiceConnected. Whichever of the two first sees both a playlist and a service starts
     * playback.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio110954));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                // Playback starts only if the service is stopped, or paused on another playlist. A
                // session on this station is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file. The list position and player
     * state use the activity's own preferences from getPreferences(Context.MODE_PRIVATE).
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.fenvanix.texasusa.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The order is the saved preference, then the local playlist, then the service, then
     * SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            String savedMode = preferences.getString("PLAYLIST_MODE", null);

            if (savedMode != null) {
                mode = Playlist.ShuffleMode.valueOf(savedMode);
            }
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playback state name and current index. setupPlaylistAdapter reads "listIndex"
     * back to restore the scroll.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track if it is the same playlist.
    private void setPlaylistCheckAndSync(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // The index fix-up below runs only when the service holds another instance than
                // newPlaylist.
                if (servicePlaylist != newPlaylist) {
                    // A playlist from another station is not handed to the service at all. The
                    // method returns before setPlaylist.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is used unless it is -1 or points at a different item
                    // than the one the service is playing. In that case the playing item is looked
                    // up in the new playlist, first as an item and then by URI. For example, a
                    // service at index 4 playing the track now at index 2 moves the new playlist
                    // to 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();

                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);

                            if (index == -1) {
                                index = newPlaylist.indexOf(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Carries the service's playback state into the new playlist, so rows show the
                // right state after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True whenever the service holds a playlist matching this one, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlayingThisStation() {
        boolean isPlaying = (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist())
        );

        return isPlaying;
    }

    /**
     * Before API 23 no runtime permission is needed to change system settings, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Only an explicit PHONE_TYPE_NONE counts as no phone. A missing TelephonyManager is treated
     * as having one.
     */
    private boolean hasPhoneService() {
        boolean hasCellular = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasCellular = false;
        }

        return hasCellular;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Without a refresh menu item yet, the request is remembered in progressWhenReady, and
     * onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshProgress() {
        boolean menuItemMissing = refreshMenuItem == null;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }

        progressWhenReady = menuItemMissing;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Does nothing unless the service holds this station's playlist. The title is fetched only
     * when the cached view was reset. The updater is removed before being posted, so repeated
     * calls keep one one-second chain instead of several.
     */
    private void updatePlaybackInfo() {
        if (audioService != null && isPlayingThisStation()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int playbackPosition = audioService.getPosition();
                String elapsedTime = playbackPosition != -1 ? TimeFormatter.format(playbackPosition) : "0:00";

                setCurrentTime(elapsedTime);

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());

        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions. Both branches
     * take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenvanix.texasusa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * The playlist goes to the manager through its shared setCurrentPlaylist before the SAVE
     * intent starts the service. The manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.fenvanix.texasusa.Radio110954.PlaylistManager.action.SAVE", null, this,
                Radio110954_PlaylistManager.class);

        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME",
                "Radio110954_playlist.json");
        Radio110954_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Runs on a background thread and reads the activity's fields through the activity reference,
     * which must be set before execute. It corrects cache records whose files have appeared or
     * disappeared and updates the play states of items. It returns whether anything changed, so
     * the list is redrawn only when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio110954 activity;

        @Override
        protected final Object doInBackground(Object[] arguments) {
            boolean changed = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, so false
            // is returned.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;

                    return new Boolean(false);
                }

                return new Boolean(false);
            }

            // If external storage is unavailable, every downloaded item counts as missing below
            // and loses its downloaded flag.
            boolean allowCaching = NetworkState.isExternalStorageAvailable();
            boolean allowQueueing = NetworkState.isDownloadAllowed();

            if (activity.audioService != null) {
                boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                // When the service plays another playlist, AudioItem.empty() is compared instead
                // of the service's current item.
                AudioItem currentTrack = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = activity.playlist.size();

                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem track = activity.playlist.getItem(i);

                    if (track != null) {
                        String uri = track.uri;
                        boolean isCurrentTrack = track.isSameAs(currentTrack);

                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            // The record says downloaded but the file is gone or storage is
                            // unavailable, so the flag is cleared.
                            if (cacheItem.downloaded) {
                                boolean exists = allowCaching && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());

                                if (!exists) {
                                    activity.audioCacheService.setItemDownloaded(uri, false);

                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = allowCaching && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());

                                if (exists) {
                                    activity.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Items left QUEUED are queued again when downloads are currently
                            // allowed. Live streams and items that cannot be downloaded are
                            // skipped.
                            if (allowQueueing && cacheState == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(track.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!samePlaylist || !isCurrentTrack) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);

                                    changed = true;
                                }
                            }
                        }

                        // The current item gets STREAMING or PLAYING while playing, or PAUSED
                        // while paused. A stopped service leaves its state as it was.
                        if (samePlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }

                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);

                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // With no playback service only the file-existence checks run. Play states are
                // left untouched.
                int size = activity.playlist.size();

                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem track = activity.playlist.getItem(i);

                    if (track != null) {
                        String uri = track.uri;

                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            if (cacheItem.downloaded) {
                                boolean exists = allowCaching && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());

                                if (!exists) {
                                    activity.audioCacheService.setItemDownloaded(uri, false);

                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = allowCaching && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());

                                if (exists) {
                                    activity.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Only the list is redrawn here. A cancelled task changes nothing in the UI.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (isCancelled()) {
                return;
            }

            if (changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service holds another station's playlist. STATE_CHANGED
     * needs the STATE extra to name a PlaybackState constant, or valueOf throws.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisStation()) {
                return;
            }

            if ("com.fenvanix.texasusa.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.fenvanix.texasusa.extra.STATE");

                intent.getIntExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing already shows pause, so the user can act before audio starts.
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();

                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // The seek bar is looked up here if it has not been found yet.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();

                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A real track title is cleared on stop, while the no_track placeholder
                        // stays.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackInfo();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();

                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows play and starts the blinking time. Playing and Preparing stop
                    // the blink and make the time visible.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list, so the rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.texasusa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    String elapsedTime = TimeFormatter.format(seekPosition);

                    setCurrentTime(elapsedTime);
                } else {
                    int seekPosition = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    String elapsedTime = TimeFormatter.format(seekPosition);

                    setCurrentTime(elapsedTime);
                }
            } else if ("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track placeholder. A new text that arrives while
                // stopped clears a real title instead of showing it.
                String trackTitle = intent.getStringExtra("com.fenvanix.texasusa.extra.NOW_PLAYING_TEXT");

                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }

                setTrackTitle(trackTitle);
            } else if ("com.fenvanix.texasusa.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenvanix.texasusa.broadcast.ERROR".equals(action)) {
                // The error message replaces the title. A broadcast without a message leaves the
                // title as it was.
                String error = intent.getStringExtra("com.fenvanix.texasusa.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. A load or expansion replaces the local playlist,
     * syncs it with the service and rebinds the adapter. A failed load starts an expansion. An
     * expansion error only stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvanix.texasusa.Radio110954.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced, so it compares the service with the
                // old local playlist. It is true when the service has no playlist or already plays
                // this station.
                boolean needPlaybackReset = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Loaded playlists always start with repeat OFF and take their shuffle mode from
                // getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio110954_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistCheckAndSync(playlist);
                    setupPlaylistAdapter();
                    // The loaded playlist is saved back right away through the manager.
                    savePlaylist();

                    if (needPlaybackReset) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackInfo();

                    if (audioService != null && isPlayingThisStation()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }

                }
            } else if ("com.fenvanix.texasusa.Radio110954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the playlist is built by expansion instead.
                expandPlaylist();
            } else if ("com.fenvanix.texasusa.Radio110954.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needPlaybackReset = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio110954_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistCheckAndSync(playlist);
                    setupPlaylistAdapter();

                    if (needPlaybackReset) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            } else if ("com.fenvanix.texasusa.Radio110954.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenvanix.texasusa.Radio110954.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS");

                if (status == null) {
                    return;
                }

                // valueOf needs the STATUS extra to name a PlaylistStatus constant. A missing
                // extra was handled by the return above.
                final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                switch (playlistStatus) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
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
