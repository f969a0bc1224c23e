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

public class Radio110960 extends AndromoActivity
 implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Define member variables
    private static boolean enabled = true;
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    /**
     * -1 means no accent color has been looked up yet. onCreate replaces it with the accent color.
     */
    int accentColor = -1; // set to the accent color in onCreate
    private int toolbarColor;           // toolbar background color
    private int toolbarBackground = 0xDFFFFFFF;
    private int toolbarAccent = 0xDFFFFFFF;
    private String statusText;          // status of track displayed in the control bar
    private Playlist playlist;          // current playlist info and status - tracks info
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;         // used to display toasts - created on demand

    private boolean serviceBound = false; // true if service is active and bound
    /**
     * Set when a bind is requested and cleared only in onStop, so onStart never binds twice.
     */
    private boolean serviceBinding = false; // will be true if service bind was requested, but we haven't received the ServiceConnection object yet
    private AudioService audioService;  // service object used to access site methods for playing the stream

    private boolean cacheServiceBound; // same as for the audio service
    private AudioCacheService cacheService;
    private StatusListener cacheCallback;

    private boolean showRingtone = false;   // set true to allow ringtone setting
    private boolean showNotificationSound = false;   // set true to allow notification sound setting
    private boolean showAlarmSound = false; // set true to allow alarm setting
    private boolean showShare = true;        // set true to allow sharing of the track info
    private boolean showShareAction = true; // set true to put a Share icon in the action bar
    /**
     * pendingType and pendingTrack are set and cleared together. -1 means no sound request is
     * waiting for a permission.
     */
    private int pendingType = -1;       // used to track processing of write permissions
    private int pendingTrack = -1;      // used to track processing of write permissions

    private AudioServiceReceiver audioReceiver; // receives playing progress updates from the service
    private SetRingtoneReceiver ringtoneReceiver; // receives notifications from the set ringtone service
    private PlaylistManagerReceiver playlistReceiver; // receives notifications from the playlist manager
    private LocalBroadcastManager broadcastManager; // used to register local application broadcast receivers

    private View trackInfoView; // view displayed in the track info dialog

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView titleView;         // set if a view for the track title is obtained
    private TextView timeCurrentView;   // displays "current" time since start of the current item
    private SeekBar seekBar;            // set if a seekbar view is obtained
    private boolean blinkVisible = false; // current state of the blinking time view

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * posted work runs there.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView; // used to display the list of tracks
    protected LinearLayoutManager layoutManager; // used to store the list offset so it can be restored

    private MenuItem refreshItem;       // set if action refresh item is obtained
    private boolean progressWhenReady;  // displays progress as soon as refresh action is ready

    private boolean refreshNeeded;      // true if Refresh action is to be displayed to regenerate the playlist
    /**
     * This flag is set when the info dialog opens and cleared by its OK and cancel. It is saved
     * across rotation.
     */
    boolean showingTrackInfo;           // dialog is showing

    private PlaylistSyncTask syncTask;  // sync cache with playlist contents

    // Define utility method to build the analytics event name
    private static String getAnalyticsEvent()
    {
        // The result is always "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    // Define broadcast receiver class to get audio service state/progress broadcasts
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        // Handle messages
        @Override
        public void onReceive(Context context, Intent intent)
        {

            // get the message
            String action = intent.getAction();

            // ignore any messages when the service is not playing this playlist
            if(!isPlayingPlaylist())
            {
                // Every broadcast, including errors and title text, is dropped unless the service
                // is playing this playlist.
                return;
            }

            if("com.fenvanix.texasusa.broadcast.STATE_CHANGED".equals(action))
            {
                // valueOf throws if the STATE extra is missing or holds a name that is not a
                // PlaybackState.
                String stateString = intent.getStringExtra("com.fenvanix.texasusa.extra.STATE");

                intent.getIntExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 0);

                // get the playback state
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                // handle the specific state
                switch(state)
                {

                    case Preparing:
                    {
                        // act on state change
                        if(null != audioService)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // update the play/pause button
                        updatePlayControls(true);

                        // stop the blinker
                        if(null != blinker && null != timeCurrentView)
                        {
                            blinker.stop();
                            // Preparing, Stopped and Playing all stop the blinker and force the
                            // time visible, because a blink tick may have left it hidden.
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // clear seekbar progress
                        if(null != seekBar)
                        {
                            seekBar.setProgress(0);
                        }

                        // clear current time view
                        setTimeText("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        // clear seekbar progress
                        if(null == seekBar)
                        {
                            // onStop clears seekBar, so it is looked up again here.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if(null != seekBar)
                        {
                            seekBar.setProgress(0);
                        }

                        // clear current time view
                        setTimeText("0:00");

                        // update the play/pause button
                        updatePlayControls(false);

                        // stop the blinker
                        if(null != blinker && null != timeCurrentView)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // clear the track title unless it shows the no track text
                        if(null != statusText && !statusText.equals(getString(R.string.no_track)))
                        {
                            // A stop clears the title unless it shows the no_track text, so that
                            // message survives.
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing:
                    {
                        // act on state change
                        updateNowPlaying();

                        // update the play/pause button
                        updatePlayControls(true);

                        // stop the blinker
                        if(null != blinker && null != timeCurrentView)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case Paused:
                    {
                        // update the play/pause button
                        updatePlayControls(false);

                        // start blinking the current time
                        if(null != blinker)
                        {
                            // Only Paused blinks the elapsed time.
                            blinker.start();
                        }
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // update the view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The list is redrawn after every state change so each row's play indicator
                // follows the service.
                if(null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            // handle progress updates
            else if("com.fenvanix.texasusa.broadcast.POSITION_CHANGED".equals(action))
            {
                // get the seek position
                if(null != seekBar)
                {
                    int seekPosition = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }

                // handle the case where there's no seekbar
                else
                {
                    // get the seek position
                    int seekPosition = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }

            // handle updates to the text describing what is playing
            else if("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // get the now playing text
                String nowPlayingText = intent.getStringExtra("com.fenvanix.texasusa.extra.NOW_PLAYING_TEXT");

                // handle the case where no track is playing yet
                if((null == nowPlayingText) || (0 == nowPlayingText.length()))
                {
                    // Missing or empty text is shown as no_track.
                    nowPlayingText = getString(R.string.no_track);
                }

                // keep the title cleared while the service is stopped
                else if((null != audioService) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                    (null != statusText) && !statusText.equals(getString(R.string.no_track)))
                {
                    // While the service is stopped, the title stays blank unless it already shows
                    // no_track.
                    nowPlayingText = "";
                }

                // set the text describing what is now playing
                setTrackTitle(nowPlayingText);
            }

            // nothing to do for track changes
            else if("com.fenvanix.texasusa.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            // handle error messages from the audio service
            else if("com.fenvanix.texasusa.broadcast.ERROR".equals(action))
            {
                // get the error message
                String errorMessage = intent.getStringExtra("com.fenvanix.texasusa.extra.ERROR_MESSAGE");
                // An error message replaces the title. A broadcast without a message changes
                // nothing.
                if(null != errorMessage)
                {
                    // display the error message
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Define broadcast receiver class to get broadcasts from the audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        // Handle messages - nothing to do
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Define broadcast receiver class to get ringtone & sound setting results
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        // Handle messages
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // get the message
            String action = intent.getAction();

            // nothing to do when the sound was set
            if("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }

            // nothing to do on errors
            else if("com.fenvanix.texasusa.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    // Define broadcast receiver class to get playlist manager broadcasts
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        // Handle messages
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // get the message
            String action = intent.getAction();

            // use the loaded playlist and switch the service to it
            if("com.fenvanix.texasusa.Radio110960.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // playingPlaylist must be decided before the field playlist is replaced, because
                // it compares the service's list with the old one. A service that has no playlist
                // yet counts as playing this one. Moving this below the assignment would compare
                // the service with the new list instead.
                boolean playingPlaylist;
                if(null == audioService)
                {
                    playingPlaylist = false;
                }
                else
                {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if(null == currentPlaylist || currentPlaylist.matches(playlist))
                    {
                        playingPlaylist = true;
                    }
                    else
                    {
                        playingPlaylist = false;
                    }
                }

                // get the repeat mode and shuffle mode to be used in the loaded playlist
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // switch to loaded playlist
                Playlist newList = Radio110960_PlaylistManager.getCurrentPlaylist();

                if(null != newList)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // switch service to use new playlist
                    syncServicePlaylist(playlist);

                    // refresh the view to show the new playlist
                    refreshPlaylistView();

                    // save the playlist to a file so it can be reloaded later
                    savePlaylist();

                    // verify that the service is updated to the latest version of the playlist
                    if(playingPlaylist)
                    {
                        // The list is handed over again after syncing, but only when the service
                        // was playing the old list, so the service ends with the latest instance.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // make sure now playing text is correct
                    updateNowPlaying();

                    // verify blinker is running when paused
                    if(null != audioService && isPlayingPlaylist())
                    {
                        if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            // start blinking the current time
                            if(null != blinker)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }

            // expand the playlist if it could not be loaded
            else if("com.fenvanix.texasusa.Radio110960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // If no saved playlist can be loaded, it is rebuilt from resources, which also
                // starts the refresh progress.
                expandPlaylist();
            }

            // switch to the expanded playlist
            else if("com.fenvanix.texasusa.Radio110960.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingPlaylist;
                if(null == audioService)
                {
                    playingPlaylist = false;
                }
                else
                {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if(null == currentPlaylist || currentPlaylist.matches(playlist))
                    {
                        playingPlaylist = true;
                    }
                    else
                    {
                        playingPlaylist = false;
                    }
                }

                // get the repeat mode and shuffle mode to be used in the expanded playlist
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // switch to expanded playlist
                Playlist newList = Radio110960_PlaylistManager.getCurrentPlaylist();

                if(null != newList)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // switch service to use new playlist
                    syncServicePlaylist(playlist);

                    // refresh the view to show the new playlist
                    refreshPlaylistView();

                    // verify that the service is updated to the latest version of the playlist
                    if(playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        // The expanded list is not saved here, because expandPlaylist asks the
                        // manager to save it after expanding.
                        audioService.playerType = 3;
                    }
                }

                // hide the progress indicator
                hideRefreshAction();
            }

            // nothing to do when the playlist was saved
            else if("com.fenvanix.texasusa.Radio110960.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            // handle playlist manager errors
            else if("com.fenvanix.texasusa.Radio110960.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status key uses the PlaylistManager extra prefix, not the Radio110960 one.
                // valueOf throws on an unknown status.
                String statusString = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS");
                if(null != statusString)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status)
                    {
                        case ERROR_EXPANDING:
                        {
                            // hide the progress indicator
                            hideRefreshAction();
                            break;
                        }

                        case ERROR_SAVING:
                        {
                            break;
                        }

                        case ERROR_LOADING:
                        {
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    // hand the new playlist to the audio service, keeping the track that is currently playing
    private void syncServicePlaylist(Playlist newList)
    {
        // The hand-over happens only when both the service and the new list exist. If the service
        // holds no playlist yet, newList is given to it unchanged. Otherwise the index of the
        // playing track and the playback state are carried over first.
        if(null != audioService && null != newList)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if(null != currentPlaylist)
            {
                Playlist.prepare();
                // The index lookup below runs only when the service holds another instance than
                // newList.
                if(currentPlaylist != newList)
                {
                    // If the service is playing some other list, it keeps that list: nothing is
                    // handed over and resumeRequestType is left alone.
                    if(!currentPlaylist.matches(newList))
                    {
                        return;
                    }

                    // get track index in playlist that is now playing
                    int currentIndex = currentPlaylist.getCurrentIndex();

                    // verify that it matches the playing track - if not, look the playing track up in the new playlist
                    if( (-1 == currentIndex) ||
                        (!AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) )
                    {
                        // The track index is recovered from the service's current item, first by
                        // item and then by its uri. It stays -1 when neither is found or the
                        // service has no current item.
                        AudioItem audioItem = audioService.getCurrentItem();
                        if(null != audioItem)
                        {
                            currentIndex = newList.indexOf(audioItem);
                            if(-1 == currentIndex)
                            {
                                currentIndex = newList.indexOf(audioItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // copy current track index to the new playlist
                    if(newList.isValidIndex(currentIndex))
                    {
                        // Only a valid index is copied. A -1 from the lookups leaves newList's own
                        // current index in place.
                        newList.setCurrentIndex(currentIndex);
                    }
                }
                // Whenever the service already has a playlist, the new list takes over the
                // service's playback state. This happens even when the track lookup above was
                // skipped.
                newList.playbackState = audioService.getPlaybackState();
            }

            // tell service to use the re-synced playlist
            audioService.setPlaylist(newList);
            // Everywhere this activity hands a playlist to the service, resumeRequestType is set
            // to 3 right after setPlaylist. Keep the two together when adding new hand-over
            // points.
            audioService.playerType = 3;
        }
    }

    // returns the shuffle mode
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if(null == shuffleMode)
        {
            if(null != playlist)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if(null != audioService)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    // returns the shared preferences object for the audio player
    private SharedPreferences getAudioPreferences()
    {
        // This named file holds PLAYLIST_MODE and REPEAT_MODE. It is separate from the activity
        // file used by savePlaylistState for the list position.
        return getSharedPreferences("com.fenvanix.texasusa.AudioActivity", MODE_PRIVATE);
    }

    // set shuffle mode
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // immediately update playlist, if it exists
        if(null != playlist)
        {
            // Both the local list and the service's list are updated, because they can be
            // different objects.
            playlist.shuffleMode = mode;
        }

        // also update the playlist associated with the audio service
        Playlist servicePlaylist = null;
        if(null != audioService)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if(null != servicePlaylist)
        {
            servicePlaylist.shuffleMode = mode;
        }

        // save the mode in the preferences
        SharedPreferences preferences = getAudioPreferences();
        if(null != preferences)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(null != editor)
            {
                // save the info to the file for next use
                editor.putString("PLAYLIST_MODE", mode.name());

                // commit the changes
                editor.commit();
            }
        }

        // display message if supplied
        if(null != message && 0 < message.length())
        {
            showToast(message);
        }
    }

    // set repeat mode
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // set the audio service mode and current playlist mode
        if(null != audioService)
        {
            // The repeat mode goes to the service through its own method, and directly to the
            // local playlist.
            audioService.setRepeatMode(mode);
        }
        if(null != playlist)
        {
            playlist.repeatMode = mode;
        }

        // save the mode in the preferences
        SharedPreferences preferences = getAudioPreferences();
        if(null != preferences)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(null != editor)
            {
                // save the info to the file for next use
                editor.putString("REPEAT_MODE", mode.name());

                // commit the changes
                editor.commit();
            }
        }

        // display message if supplied
        if(null != message && 0 < message.length())
        {
            showToast(message);
        }
    }

    // lazily create toasts to avoid overlapping/piling on of toasts
    private void showToast(String text)
    {
        if(null != text && 0 < text.length())
        {
            // if toast has not been created, create it now
            if(null == toast)
            {
                // A single Toast is reused, so a new message replaces the text of the one on
                // screen instead of queueing behind it.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            // show the toast
            if(null != toast)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // apply color to view elements on the control bar
    private void applyToolbarColor(int color)
    {
        // -1 means use the color of the toolbar theme
        if(color == -1)
        {
            // -1 selects the toolbar theme's primary color. If the theme attribute is missing,
            // toolbarBackground keeps its previous value, which starts as 0xDFFFFFFF.
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0)
            {
                color = ThemeUtils.getForegroundColor(ThemeUtils.resolveColor(this, toolbarTheme));

                // set main toolbar background color
                toolbarBackground = color;
            }
        }
        else
        {
            // set main toolbar background color
            toolbarBackground = color;
        }

        // get accent color
        toolbarAccent = toolbarBackground;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0)
        {
            toolbarAccent = ThemeUtils.getSecondaryColor(ThemeUtils.resolveColor(this, toolbarTheme), toolbarBackground);
        }


        // apply color to title text view
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if(null != titleView)
        {
            // From onToolbarSwatchReady this value is the swatch's foreground color. It tints the
            // title, the elapsed time and the three buttons.
            titleView.setTextColor(toolbarBackground);
        }

        // apply color to the time current text view
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if(null != timeCurrentView)
        {
            timeCurrentView.setTextColor(toolbarBackground);
        }

        // apply color to the playbutton
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(null != imageView)
        {
            // SRC_IN replaces the icon's color while keeping its alpha shape.
            imageView.setColorFilter(toolbarBackground, PorterDuff.Mode.SRC_IN);
        }

        // apply color to the pause button
        imageView = (ImageView)findViewById(R.id.pause);
        if(null != imageView)
        {
            imageView.setColorFilter(toolbarBackground, PorterDuff.Mode.SRC_IN);
        }

        // apply color to the stop button
        imageView = (ImageView)findViewById(R.id.stop);
        if(null != imageView)
        {
            imageView.setColorFilter(toolbarBackground, PorterDuff.Mode.SRC_IN);
        }
    }

    // display permission required dialog
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // create dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    // record the request and ask the user to grant the write settings permission
    private void requestWriteSettings(int type, int trackNo)
    {
        // Request code 50 is matched in onActivityResult, which retries with the stored type and
        // track.
        if(pendingType != type || pendingTrack != trackNo)
        {
            pendingType = type;
            pendingTrack = trackNo;
        }

        // startup a dialog to display the permission rationale to the user.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch(which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // launch the MANAGE_WRITE_SETTINGS activity
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens this app's own entry in the write-settings
                            // screen.
                            intent.setData(Uri.parse("package:com.fenvanix.texasusa"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            // Cancel and dismiss both clear the pending values, so
                            // onActivityResult will not retry.
                            pendingType = -1;
                            pendingTrack = -1;
                            break;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    pendingType = -1;
                    pendingTrack = -1;
                }
            }
        );
    }

    // returns true if this device is a phone
    private boolean hasTelephony()
    {
        // Telephony is assumed when no TelephonyManager is available. Only PHONE_TYPE_NONE counts
        // as no phone.
        boolean telephonyEnabled = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if(null != telephonyManager)
        {
            telephonyEnabled = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return telephonyEnabled;
    }

    // returns true if ringtones can be set by this package
    private boolean canWriteSettings()
    {
        boolean success = true;
        // Before API 23 (M) writing settings needs no runtime grant, so the answer is always true
        // there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            success = Settings.System.canWrite(this);
        }

        return success;
    }

    // shows the progress on the refresh action
    private void showRefreshAction()
    {
        if(null != refreshItem)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            // progressWhenReady covers the time before the menu exists. onCreateOptionsMenu shows
            // the progress once refreshItem is set, and onSaveInstanceState keeps the flag.
            progressWhenReady = false;
        }
        else
        {
            // icon is not ready yet, so show progress once it is ready
            progressWhenReady = true;
        }
    }

    // hides the progress on the refresh action
    private void hideRefreshAction()
    {
        if(null != refreshItem)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // The pending flag is cleared even without a menu item, so a later menu creation does not
        // show stale progress.
        progressWhenReady = false;
    }

    // Handle connection/disconnection from the audio service
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Handle service connection
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // get the audio service
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // update the now playing information
            updateNowPlaying();

            // verify blinker is running when paused
            if(null != audioService && isPlayingPlaylist())
            {
                if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    // start blinking the current time
                    if(null != blinker)
                    {
                        blinker.start();
                    }
                }
            }

            // set the service to use the currently selected playlist
            if(null != playlist && null != audioService)
            {
                // get the current playlist, if it exists
                Playlist servicePlaylist = audioService.getPlaylist();

                // The service's own instance is adopted only when it holds a non-empty list that
                // isSame as this one, so both sides then share one object. An empty or different
                // service list is replaced by this activity's playlist.
                if(null != servicePlaylist && 0 != servicePlaylist.size())
                {
                    // use the service's playlist if it is the same as this one
                    if(playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;

                        // make sure mode is set to resume current track if it is stopped
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // verify that the view adapter uses the new playlist
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(null != playlistAdapter)
                        {
                            // The adapter must be switched to the adopted instance, or the rows
                            // would show the discarded copy.
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // copy the current playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // play the requested track if there is one
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if(autoPlayTrack >= 0)
                {
                    // Autoplay needs both a playlist and the service. Whichever of this method and
                    // refreshPlaylistView first sees both uses the flags and clears them, so a
                    // later rebind in onStart does not play again. A specific track takes
                    // precedence over track 0.
                    if(canAutoPlay)
                        playTrack(autoPlayTrack);

                    // reset to never do this again
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if(autoPlayOnStart)
                {
                    // play first track
                    if(canAutoPlay)
                        playTrack(0);

                    // prevent playing the first track again on restarts
                    autoPlayOnStart = false;
                }
            }
        }

        // Handle service disconnection
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    // Handle connection/disconnection from the audio Cache service
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Handle service connection
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // get the cache service
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // tell the service what cache to use
            cacheService.selectCache("audio_cache.dat");

            // tell the service to load the cache
            cacheService.loadCache("Radio110960_cache.dat");
            syncTask = new PlaylistSyncTask(Radio110960.this);
            syncTask.execute();
        }

        // Handle service disconnection
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // The callback is dropped with the connection, because it belongs to the disconnected
            // service.
            cacheServiceBound = false;
            cacheCallback = null;
        }
    };

    // Update the play/pause button
    private void updatePlayControls(boolean isPlaying)
    {
        // show the pause button only while this playlist is playing
        boolean showPauseButton = isPlaying && isPlayingPlaylist();

        // verify the button exists
        if(null == playButton)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        // update the play button
        if(null != playButton)
        {
            if (showPauseButton)
            {
                playButton.setVisibility(View.GONE);
            } else {
             playButton.setVisibility(View.VISIBLE);
            }
        }

        // verify the button exists
        if(null == pauseButton)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        // update the pause button
        if(null != pauseButton)
        {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Handle refresh of the playlist on restart
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // handle refresh of playlist that can be refreshed
        if(playlistExpandable)
        {
            // The ad restart hook is only reached for expandable playlists.
            AdManager.refreshAds();
            // EXPANDED re-expands the playlist from resources. SAVED reloads the saved file if it
            // is younger than 86,400,000 ms (24 × 60 × 60 × 1000). Any other status keeps the
            // current list.
            PlaylistStatus playlistStatus = Radio110960_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED)
            {
                // expand the playlist again
                expandPlaylist();
            }
            else if(playlistStatus == PlaylistStatus.SAVED)
            {
                // load the saved playlist if it is not older than a day
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        // perform standard processing
        super.onResume();
    }

    // Handle the click of a button
    @Override
    public void onClick(View view)
    {
        if(null != view)
        {
            // find out which button was clicked
            int clickId = view.getId();

            // is it the play button
            if(clickId == R.id.play)
            {
                // make sure the service is valid
                if(null != audioService)
                {
                    // copy the current playlist to the audio service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // start the audio service on the current track
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // TRACK_INDEX is the local current index, or 0 when there is no playlist.
                    intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", (null == playlist) ? 0 : playlist.getCurrentIndex());
                    // PLAYER_TYPE 3 is the same value used in the bind intent in onStart and in
                    // the download play intent.
                    intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    // analytics hooks - the results are not used
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }

            // pause button
            else if(clickId == R.id.pause)
            {
                // make sure the service is valid
                if(null != audioService)
                {
                    // pause the current track
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

            // stop button
            else if(clickId == R.id.stop)
            {
                // make sure the service is valid
                if(null != audioService)
                {
                    // stop the current track
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }


            // Skip to prev track in playlist
            else if(clickId == R.id.prev)
            {
                if(null != audioService && isPlayingPlaylist())
                {
                    // tell the service to go to the previous track
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                // allow changing tracks when not playing
                else if(null != playlist)
                {
                    // change current track index
                    playlist.previous();

                    // refresh the list so the playing indicator is updated
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(null != adapter)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                // there's no playlist - tell the user
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            // Skip to next track in playlist
            else if(clickId == R.id.next)
            {
                if(null != audioService && isPlayingPlaylist())
                {
                    // tell the service to go to the next track
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                // allow changing tracks when not playing
                else if(null != playlist)
                {
                    // change current track index
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    // refresh the list so the playing indicator is updated
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(null != adapter)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                // there's no playlist - tell the user
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }


            // repeat mode
            else if(clickId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(mode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }

            // shuffle mode
            else if(clickId == R.id.indicator_shuffle)
            {
                // The shuffle indicator toggles between the two modes, starting from
                // getShuffleMode.
                Playlist.ShuffleMode mode = getShuffleMode();
                if(mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
        }
    }

    // handle the selection of a track in the list
    @Override
    public final void onItemClick(int trackNo)
    {
        // if trackNo is invalid, ignore it
        if(trackNo < 0)
        {
            // Negative numbers, such as -1 for no position, are not tracks.
            return;
        }

        // play this track
        playTrack(trackNo);

        // analytics hooks - the results are not used
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    // start playing the given track
    private void playTrack(int trackNo)
    {
        if(null != playlist)
        {
            // The index is set before the adapter lookup, so the service receives the list already
            // pointing at trackNo. This happens even when no row exists for it.
            playlist.setCurrentIndex(trackNo);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        // Without an adapter row or a service nothing plays, although the local index has already
        // moved.
        AudioItem audioItem = null != playlistAdapter ? (AudioItem)playlistAdapter.getItem(trackNo) : null;
        if(null != audioItem && null != audioService)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // start the audio service on this track
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", trackNo);
            startService(intent);
            // Clearing titleView makes the next setTrackTitle or updateNowPlaying look the view up
            // and fill it.
            titleView = null;

            // bind to the service if it isn't bound yet
            if(!serviceBound)
            {
                serviceBinding = true;
                // When unbound, the same play intent is used to bind. updateNowPlaying then runs
                // from onServiceConnected instead of here.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    // set the track title text
    private void setTrackTitle(String text)
    {
        // statusText is kept even without a view, because onSaveInstanceState saves it and
        // onCreate restores it.
        statusText = text;
        if(null == titleView)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if(null != titleView)
        {
            titleView.setText(text);
        }
    }

    // hook to force a control panel to be displayed
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio110960_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    // handle the result of the write settings screen
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                // A retry needs both a type and a track. -1 in either means the request was
                // abandoned.
                if(pendingType != -1 && pendingTrack != -1)
                {
                    setRingtoneWithPermission(pendingType, pendingTrack);
                }
            }
            else
            {
                // Without the grant, the pending request is dropped.
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Set up the UI
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // perform basic setup stuff
        super.onCreate(savedInstanceState);

        // get the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // display the activity title in the support toolbar
        setToolbarTitle(R.string.Radio110960_activity_title);

        // fill in control panel layout
        ViewStub layoutStub = (ViewStub)findViewById(R.id.music_controls);

        if(null != layoutStub)
        {
            // fill in the layout
            layoutStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated view keeps the id from the radio_controls layout instead of
            // taking one from the stub.
            layoutStub.setInflatedId(View.NO_ID);
            View layoutView = layoutStub.inflate();
            if(null == layoutView)
            {
                layoutStub.setVisibility(View.GONE);
            }
        }

        // attach callbacks to the play button
        if(null == playButton)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(null != playButton)
        {
            playButton.setOnClickListener(this);
        }

        // attach callbacks to the pause button
        if(null == pauseButton)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(null != pauseButton)
        {
            pauseButton.setOnClickListener(this);
        }

        // attach callbacks to the stop button
        if(null == stopButton)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if(null != stopButton)
        {
            stopButton.setOnClickListener(this);
        }

        // Set up the recycler view and layout manager
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // R.id.recycler must exist in the content layout. recyclerView is dereferenced without a
        // null check here, in the audio receiver, in playTrack and in the service connection.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // get the accent color
        if(accentColor == -1)
        {
            accentColor = AppUtils.getAccentColor(this);
        }

        // restore state
        boolean getTrackInfo = false;
        if(null != savedInstanceState)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match those written in onSaveInstanceState, including the spelling
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(null != pendingItem)
            {
                getTrackInfo = true;
            }

            // get track info stored for the dialog
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // restore title
            statusText = savedInstanceState.getString("StatusText");
            if(null != statusText)
            {
                setTrackTitle(statusText);
            }


            // Restoring progressWhenReady lets onCreateOptionsMenu show the refresh progress again
            // after rotation, once refreshItem exists.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // check for a track to be played automatically
        Intent intent = getIntent();
        boolean fromNotification = false;
        if(null != intent)
        {
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayOnStart is true only for a fresh launch that has no saved state and was not
        // opened from the notification. Rotations and returns from the notification never restart
        // playback.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // While the playlist manager is running, its broadcasts deliver the playlist. The activity
        // then only restores flags and shows progress.
        if(!Radio110960_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio110960_track_types, R.array.Radio110960_track_files);
            if(playlistExpandable)
            {
                // the playlist is created by the playlist manager service
                refreshNeeded = true;

                // load the saved playlist - always reload while track info is shown
                long maxAge = showingTrackInfo || getTrackInfo ? 0L : 86400000L;
                // maxAge is 0 when the track info dialog was showing or being fetched, and
                // 86,400,000 ms (one day) otherwise.
                loadPlaylist(maxAge);
            }
            else
            {
                // build the playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A non-expandable playlist is built synchronously from the resource arrays. Its
                // path and id match those used in expandPlaylist.
                expander.path = "Radio110960/radio_playlist_481928_504518_110960";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio110960_track_files,
                    R.array.Radio110960_track_titles, R.array.Radio110960_track_descriptions,
                    R.array.Radio110960_track_types);

                resourceExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                // refresh the playlist view
                refreshPlaylistView();
            }
        }
        else
        {
            // On recreation, playlistExpandable and refreshNeeded come from the bundle. Only a
            // fresh start recomputes them.
            if(null == savedInstanceState)
            {
                playlistExpandable =  Playlist.isExpandable(this, R.array.Radio110960_track_types, R.array.Radio110960_track_files);
                refreshNeeded = playlistExpandable;
            }

            // if the service is expanding the playlist, show the progress
            if(Radio110960_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // display the content ad
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // get display rotation so changes to it can be detected
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display)
        {
            rotation = display.getRotation();
        }

        // set a default color for the toolbar items
        applyToolbarColor(-1);
    }

    // create the options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // show or remove the share action
        if(showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(null != shareItem)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(null != shareItem)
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

        // show or remove the refresh action
        if(refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // refreshItem exists only while refreshNeeded. A pending progress request is applied
            // now that the item can be found.
            if(progressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            // With no refresh item, showRefreshAction and hideRefreshAction only update
            // progressWhenReady.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // cancel a running track info task
        if(null != currentTask)
        {
            // cancel(true) lets a running fetch be interrupted. A callback that arrives later
            // finds no service here.
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    // handle the options menu items
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch(item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The list position is saved first, so refreshPlaylistView restores it after the
                // expanded list arrives.
                savePlaylistState();
                expandPlaylist();

                // analytics hooks - the results are not used
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
            {
                handled = false;
                if(null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                handled = false;
                if(null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                handled = false;
                if(null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.share:
            {
                String text = "";
                // The share text comes from the service's now-playing text plus the address of a
                // remote item. Otherwise it comes from the local current item. When the result is
                // empty, it falls back to the station name.
                if(null != audioService && audioService.isActive())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if(null != nowPlaying && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if(null != audioItem && audioItem.hasLink())
                    {
                        if(text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                }
                else if(null != playlist && playlist.getCurrentIndex() != -1)
                {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, accentColor)) : text;

                // share the text
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.stop:
            {
                if(null != audioService)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            default:
            {
                handled = false;
                break;
            }
        }

        if(!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving here keeps the list position and player state even if the activity is killed
        // after pausing.
        savePlaylistState();
        retainingInstance = false;
    }

    // fill in the dialogs before they are shown
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // track info dialog
        if(id == 2)
        {
            // Fields are filled only while showingTrackInfo is set and the view inflated by
            // onCreateDialog(2) exists. Each optional field below hides its heading, separator and
            // text together when its value is null or empty.
            if(showingTrackInfo && null != trackInfoView)
            {
                // title
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(null != titleText)
                {
                    titleText.setText(null != trackInfoTitle && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
                }

                // artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(null != trackInfoArtist && trackInfoArtist.length() > 0)
                {
                    if(null != artistHeading)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(null != artistLine)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(null != artistText)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(null != artistHeading)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(null != artistLine)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(null != artistText)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(null != trackInfoAlbum && trackInfoAlbum.length() > 0)
                {
                    if(null != albumHeading)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(null != albumLine)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(null != albumText)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(null != albumHeading)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(null != albumLine)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(null != albumText)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(null != trackInfoYear && trackInfoYear.length() > 0)
                {
                    if(null != yearHeading)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(null != yearLine)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(null != yearText)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(null != yearHeading)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(null != yearLine)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(null != yearText)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // shoutcast status
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(null != trackInfoShoutcast && trackInfoShoutcast.length() > 0)
                {
                    if(null != shoutcastHeading)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(null != shoutcastLine)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(null != shoutcastText)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(null != shoutcastHeading)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(null != shoutcastLine)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(null != shoutcastText)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(null != trackInfoDescription && trackInfoDescription.length() > 0)
                {
                    if(null != descriptionHeading)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(null != descriptionLine)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(null != descriptionText)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // restore the scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(null != scrollView)
                        {
                            // The scroll is posted so it runs after the description has been laid
                            // out. Before layout, the content may be too short for the saved
                            // offset.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(null != descriptionHeading)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(null != descriptionLine)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(null != descriptionText)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }

        // progress dialog - start getting the track info
        else if(id == 3)
        {
            // The item is held in a final local because the task callbacks run after pendingItem
            // has been cleared.
            final AudioItem item = pendingItem;
            if(null != item)
            {
                // streams get their info from the stream server
                if(item.type.isLiveStream())
                {
                    // The stream server is queried only when the address differs from lastBadHtml.
                    // A null address or the last bad one goes straight to the dialog with
                    // StreamInfo.empty(), which shows the title and description only.
                    if(isNewHtml(item.uri))
                    {
                        pendingItem = item;
                        StreamInfoTask.ResultListener streamCallback = new Radio110960$15(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
                        currentTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                        return;
                    }
                    fetchTrackInfo(item, StreamInfo.empty());
                    return;
                }

                // files get their info from their tags
                pendingItem = item;
                TrackInfoCallback tagCallback = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo(final TrackInfo tags)
                    {
                        pendingItem = null;
                        currentTask = null;
                        if(null != handler)
                        {
                            // The callback posts to handler, which was created on the thread that
                            // built the activity, so the dialog calls run there. removeDialog(3)
                            // comes first so the progress dialog is gone before the info dialog
                            // opens. Missing tags give empty artist, album and year.
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = null != tags ? tags.artist : "";
                                    trackInfoAlbum = null != tags ? tags.album : "";
                                    trackInfoYear = null != tags ? tags.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if(item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(tagCallback);
                    currentTask = assetTask;
                    try
                    {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are prefixed with the playlist folder when it is non-empty.
                        // For example, folder "music" and uri "a.mp3" give "music/a.mp3", while a
                        // null or empty folder gives "a.mp3".
                        String path = null != folder && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    }
                    catch(IOException e)
                    {
                        // If the asset cannot be opened, the task and the pending item are dropped
                        // and the dialog opens with the item's title and description only.
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;

                        // show the basic info of the track
                        if(null != handler)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask urlTask = new RemoteInfoTask(tagCallback);
                currentTask = urlTask;
                urlTask.execute(new String[] { item.uri });
                return;
            }

            // nothing to get - remove the progress dialog with a toast
            if(null != handler)
            {
                // The removal is posted rather than done here, so it runs after the dialog
                // currently being prepared has been shown.
                handler.post(new Radio110960$18(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag is set when an instance is retained and cleared again in the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        // -1 means the swatch has no background color, so the controls keep their color while the
        // foreground is still applied.
        if(backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if(null != controls)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    // Start binding to the audio service
    @Override
    protected void onStart()
    {
        super.onStart();

        // initialize player type
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to audio service if it hasn't been bound already
        if(!serviceBound && !serviceBinding)
        {
            // serviceBinding blocks a second bind between the request and onServiceConnected. It
            // is reset only in onStop.
            serviceBinding = true;
            final Intent intent = new Intent("com.fenvanix.texasusa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheServiceBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // register receiver for audio player state broadcasts
        if(null == audioReceiver)
        {
            // Each receiver is registered with the LocalBroadcastManager, which delivers only
            // broadcasts sent inside this process. Each is unregistered and set to null in onStop,
            // and the null checks here depend on that.
            IntentFilter filter = new IntentFilter("com.fenvanix.texasusa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            // register the receiver
            audioReceiver = new AudioServiceReceiver();
            if(null != audioReceiver)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // register receiver for ringtone setting results
        if(null == ringtoneReceiver)
        {
            IntentFilter filter = new IntentFilter("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.texasusa.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            // register the receiver
            ringtoneReceiver = new SetRingtoneReceiver();
            if(null != ringtoneReceiver)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }


        // register receiver for playlist manager broadcasts
        if(null == playlistReceiver)
        {
            IntentFilter filter = new IntentFilter("com.fenvanix.texasusa.Radio110960.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.texasusa.Radio110960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.texasusa.Radio110960.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.texasusa.Radio110960.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.texasusa.Radio110960.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            // register the receiver
            playlistReceiver = new PlaylistManagerReceiver();
            if(null != playlistReceiver)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // update play controls
        updateNowPlaying();
    }

    // Stop binding to the audio service
    @Override
    protected void onStop()
    {
        super.onStop();

        // save an expandable playlist unless the playlist manager is saving it
        if(playlistExpandable && !Radio110960_PlaylistManager.isSavingOrExpanding(this))
        {
            // Saving is skipped while the manager is already saving, so two saves do not overlap.
            savePlaylist();
        }

        // stop sync
        if(null != syncTask)
        {
            // The sync task reads the playlist and services from a background thread, so it is
            // cancelled before the service is unbound.
            syncTask.cancel(true);
            syncTask = null;
        }

        // unbind from the audio service if it is bound
        if(serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // unregister audio service broadcast receiver if it is registered
        if(null != audioReceiver)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // unregister ringtone receiver
        if(null != ringtoneReceiver)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // unregister playlist manager broadcast receiver if it is registered
        if(null != playlistReceiver)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // clear views so they can be re-found on subsequent starts
        titleView = null;
        // The views are dropped so the next start looks them up again from the current layout.
        seekBar = null;

        if(null != blinker && null != timeCurrentView)
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // hide the refresh progress
        hideRefreshAction();
    }

    // save the list position and playlist state
    private void savePlaylistState()
    {
        if(null != layoutManager)
        {
            // set index to top row if current position is unknown
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
            // the list then restores to the top.
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            // record currently visible list position
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (null != preferences) {
                SharedPreferences.Editor editor = preferences.edit();
                if (null != editor) {
                    // listIndex is read back by refreshPlaylistView, which scrolls to it.
                    editor.putInt("listIndex", firstVisibleItem);

                    // save the playlist state
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // ask the playlist manager to load the saved playlist
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.fenvanix.texasusa.Radio110960.PlaylistManager.action.LOAD", null, this,
            Radio110960_PlaylistManager.class);
        // The file name must match the one used by savePlaylist, expandPlaylist and getLoadIntent.
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110960_playlist.json");
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // ask the playlist manager to save the playlist
    private void savePlaylist()
    {
        Intent intent = new Intent("com.fenvanix.texasusa.Radio110960.PlaylistManager.action.SAVE", null, this,
            Radio110960_PlaylistManager.class);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110960_playlist.json");
        // The playlist is placed in the manager before the intent is sent, so it is there when the
        // save request is handled.
        Radio110960_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // true if the service is playing this playlist
    private boolean isPlayingPlaylist()
    {
        // This is false when there is no service or no playlist.
        return null != audioService && null != playlist && playlist.matches(audioService.getPlaylist());
    }

    // save info for redisplay after orientation changes
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // perform the normal processing
        super.onSaveInstanceState(outState);

        if(null != pendingItem)
        {
            // The key is written only when an item is pending, so onCreate restarts a fetch only
            // for a real item.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // capture the scroll position
        if(showingTrackInfo && null != trackInfoView)
        {
            // The scroll offset is captured only while the dialog shows. Otherwise the saved
            // offset is absent and restores as 0.
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(null != view)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // save track info fields so they can be redisplayed when the device is rotated
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);


        // store flag so progress can be set again if the Refresh action item doesn't exist yet
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);


        // store whether the current playlist is expandable
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // save the current status text
        outState.putString("StatusText", statusText);
    }

    // display rotation when the activity was created
    private int rotation = -1;

    // true if the first track should be played when the playlist is ready
    private boolean autoPlayOnStart;

    // optional track number to be autoplayed - -1 if not set
    private int autoPlayTrack = -1;

    // Update the now playing information
    private void updateNowPlaying()
    {
        // if something is playing from this playlist, update the time view
        if(null != audioService && isPlayingPlaylist())
        {
            if(audioService.isActive())
            {
                // The title is set only when the view is not cached, that is after playTrack or
                // onStop cleared it.
                if(null == titleView)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                // A position of -1 means the track has not started, and the time is shown as
                // "0:00".
                String timeOffset = seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00";
                setTimeText(timeOffset);

                // restart progress periodic update
                if(audioService.isPlaying() && null != timeCurrentView)
                {
                    // The one-second update chain is started only while playing. progressUpdater
                    // then reschedules itself.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                // not playing yet - clear the time
                setTimeText("0:00");
            }

            // update the play/pause button
            updatePlayControls(audioService.isPlaying());
        }
    }

    // Run periodic progress updater
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if(null != audioService)
            {
                if(null != seekBar)
                {
                    // get the seek position, and verify that it is valid
                    int currentPosition = audioService.getPosition();
                    if(currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        String currentText = TimeFormatter.format(currentPosition);
                        setTimeText(currentText);
                    }

                    // track hasn't started yet - clear the time view
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }

                    // check again in one second if track is still playing
                    if(audioService.isPlaying())
                    {
                        // The chain ends once playback pauses or stops. updateNowPlaying starts it
                        // again.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

                // handle case where there's no seekbar
                else
                {
                    int currentPosition = audioService.getPosition();
                    if(currentPosition != -1)
                    {
                        String currentText = TimeFormatter.format(currentPosition);
                        setTimeText(currentText);
                    }

                    // track hasn't started yet - clear the time view
                    else
                    {
                        setTimeText("0:00");
                    }

                    // check again in one second if track is still playing
                    if(audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Define handler to blink the now playing time
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if(null != timeCurrentView)
            {
                // toggle the visibility
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // The visibility set on each tick is the previous state, so the view alternates
                // every tick.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Set up the context menu for a track
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackNo)
    {
        // check for valid track
        if((null != playlist) && playlist.isValidIndex(trackNo))
        {
            AudioItem audioItem = playlist.getItem(trackNo);
            if(null != audioItem)
            {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 is the track info item, and the track number is the item id.
                menu.add(6, trackNo, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // fall back header title
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // optional items
            if(showRingtone && hasTelephony()) // ringtones are only supported on phones
            {
                // Ringtone setting is offered only on devices with telephony.
                menu.add(1, trackNo, 0, R.string.audio_context_menu_ringtone);
            }
            if(showNotificationSound)
            {
                menu.add(2, trackNo, 0, R.string.audio_context_menu_notification_sound);
            }
            if(showAlarmSound)
            {
                menu.add(3, trackNo, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(showShare)
            {
                menu.add(4, trackNo, 0, R.string.audio_context_menu_share);
            }
            if(null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
            {
                menu.add(11, trackNo, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, trackNo, 0, R.string.audio_context_menu_download);
                menu.add(13, trackNo, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, trackNo, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    // Handle items selected from the context menu
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item ids carry the track number and group ids carry the action: 1 to 4 and 6 are added
        // by populateContextMenu, and 11 to 19 are handled here as well. An item id of -1 is not a
        // track and goes straight to the superclass.
        final int trackNo = item.getItemId();
        if(trackNo == -1)
        {
            return super.onContextItemSelected(item);
        }

        // find out which item was selected
        switch(item.getGroupId())
        {
            // set ringtone
            case 1:
            {
                if(showRingtone)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, trackNo);
                        return true;
                    }

                    // attempt to get permission and retry
                    else
                    {
                        requestWriteSettings(1, trackNo);
                        return true;
                    }
                }
                // Every break in this switch reaches the final return true. A disabled or failed
                // option is therefore still reported as handled and never reaches the superclass.
                // Only the default case defers.
                break;
            }


            // set notification sound
            case 2:
            {
                if(showNotificationSound)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, trackNo);
                        return true;
                    }

                    // attempt to get permission and retry
                    else
                    {
                        requestWriteSettings(2, trackNo);
                        return true;
                    }
                }
                break;
            }


            // set alarm sound
            case 3:
            {
                if(showAlarmSound)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, trackNo);
                        return true;
                    }

                    // attempt to get permission and retry
                    else
                    {
                        requestWriteSettings(3, trackNo);
                        return true;
                    }
                }
                break;
            }


            // share the track
            case 4:
            {
                if(showShare)
                {
                    Intent shareIntent = null;
                    if(null != playlist)
                    {
                        // get audio item
                        AudioItem audioItem = playlist.getItem(trackNo);
                        if(null != audioItem)
                        {
                            String title = buildNowPlayingText(audioItem);
                            if(title.length() == 0)
                            {
                                title = getString(R.string.listening_to,  AppUtils.getAppName(this, accentColor));
                            }

                            // create the share intent
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        }

                        // audio item doesn't exist
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }

                    // no playlist
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // start the activity if there was no error
                    if(null != shareIntent)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }


            // Play this track
            case 14:
            case 15:
            {
                playTrack(trackNo);

                // analytics hooks - the results are not used
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            }


            // Pause this track
            case 16:
            {
                // only allow pause if the track is the current one
                if(null != audioService && null != playlist && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNo))
                {
                    // Pause and stop act only on the service's current track from this playlist.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // tell the audio service to pause the current track
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }


            // Stop this track
            case 17:
            {
                // only allow stopping if the track is the current one
                if(null != audioService && null != playlist && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNo))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // tell the audio service to stop the current track
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }


            // reset the track, stopping it first if it is the current one
            case 18:
            {
                if(null != audioService && null != playlist)
                {
                    boolean changed = false;
                    if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNo))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The current track's player is released and its cached position is reset
                        // to 0. Other tracks only get the position reset, and only when the cache
                        // service is bound.
                        audioService.resetPosition();
                        if(null != cacheService)
                        {
                            cacheService.setItemProgress(playlist.getUri(trackNo), 0);
                        }
                        changed = true;
                    }
                    else if(null != cacheService)
                    {
                        cacheService.setItemProgress(playlist.getUri(trackNo), 0);
                        changed = true;
                    }

                    // refresh the list
                    if(changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(null != adapter)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }


            // download the track and play it when the download is complete
            case 11:
            {
                if(null != playlist)
                {
                    // get the item corresponding to the supplied track number
                    AudioItem audioItem = playlist.getItem(trackNo);
                    // Only downloadable items that are not streams can be downloaded. Anything
                    // else breaks out and is still reported as handled.
                    if(null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // get a unique request code for the play intent
                        int requestCode = RequestCodes.next();

                        // create the intent that plays the track once it is downloaded
                        Playlist sourcePlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.fenvanix.texasusa.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", trackNo);
                        playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                        if(null != sourcePlaylist)
                        {
                            playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_ID", sourcePlaylist.id);
                        }

                        playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio110960_PlaylistManager.getPrefix());
                        if(null != trackTitle && !trackTitle.isEmpty())
                        {
                            playIntent.putExtra("com.fenvanix.texasusa.extra.TITLE", trackTitle);
                        }

                        // intent that loads the playlist
                        final Intent loadIntent = Radio110960_PlaylistManager.createLoadIntent(this, "Radio110960_playlist.json");
                        // Each PendingIntent gets its own code from RequestCodes.next().
                        // PendingIntents whose intents match, ignoring extras, and whose request
                        // codes are equal are the same object, so a shared code could let the load
                        // intent and the play intent replace each other.
                        playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // create the pending intent wrapping this intent and verify it was created
                        PendingIntent autoPlayIntent =
                            PendingIntent.getService(this, requestCode, playIntent, 0);
                        // getService with flags 0 returns an existing matching PendingIntent or
                        // creates one. A null result is reported to the user, and the action still
                        // counts as handled.
                        if (null == autoPlayIntent)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // add the file to the cache and schedule it to be downloaded and started
                        if(null != cacheService)
                        {
                            // With a bound cache service the download is scheduled directly with
                            // the play intent. Otherwise the cache service is started by intent
                            // with AUTOPLAY and AUTOPLAY_INTENT set, using the application
                            // context.
                            cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                        }
                        else
                        {
                            final Intent intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", true);
                            intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }

                        // analytics hooks - the results are not used
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }


            // add the track to the download queue
            case 12:
            {
                if(null != playlist)
                {
                    // get the item corresponding to the supplied track number
                    AudioItem audioItem = playlist.getItem(trackNo);
                    if(null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if(null != cacheService)
                        {
                            cacheService.enqueueDownload(audioItem.uri);
                        }
                        else
                        {
                            // download without playing it
                            final Intent intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }


            // cancel the queued download
            case 13:
            {
                // Cancelling needs a bound cache service. There is no intent fallback here.
                if(null != playlist && null != cacheService)
                {
                    AudioItem audioItem = playlist.getItem(trackNo);
                    if(null != audioItem)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }


            // delete a file from cache
            case 19:
            {
                if(null != playlist)
                {
                    AudioItem audioItem = playlist.getItem(trackNo);
                    if(null != audioItem)
                    {
                        if(null != cacheService)
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            final Intent intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DELETE", null, getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }


            // show the track info
            case 6:
            {
                // pendingItem must be set before showDialog(3). onPrepareDialog reads it to choose
                // the item to fetch, and removes the progress dialog again when it is null.
                if(null != playlist)
                {
                    AudioItem audioItem = playlist.getItem(trackNo);
                    if(null != audioItem)
                    {
                        audioItem.type.isLiveStream();

                        // remember the item the info is requested for
                        pendingItem = audioItem;

                        // show the progress dialog - it starts getting the info
                        showDialog(3);
                    }
                }
                break;
            }


            // revert to default behavior
            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // handled explicitly if this point is reached
        return true;
    }

    // have the playlist manager expand the playlist and save it
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.fenvanix.texasusa.Radio110960.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio110960_PlaylistManager.class);

        // A fresh playlist is built and given to the manager before the intent is sent. The
        // manager's broadcast later replaces the field playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio110960/radio_playlist_481928_504518_110960";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist expandedList = expander.build();
        Radio110960_PlaylistManager.setCurrentPlaylist(expandedList);

        // pass in arrays of resource ids
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio110960_track_files);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio110960_track_titles);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio110960_track_descriptions);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio110960_track_types);

        // file the playlist is saved to
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110960_playlist.json");

        // have the service save the playlist after it is expanded
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // SAVE_AFTER_EXPANDING makes the manager save the result, so the PLAYLIST_EXPANDED handler
        // does not save again.
        startService(intent);

        // show progress so user knows that something is happening
        showRefreshAction();
    }

    // create adapter data from the playlist and refresh the view with the new values
    private void refreshPlaylistView()
    {
        // verify the view exists
        if(null == recyclerView)
        {
            return;
        }

        // create a new adapter or modify the existing adapter
        if(null == recyclerView.getAdapter())
        {
            // The adapter is created once. Later calls swap the playlist into it, keeping the
            // scroll state.
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, Radio110960.this, this,
                playlist, R.layout.audio_list_row_radio110960);
            recyclerView.setAdapter(playlistAdapter);
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(null != playlistAdapter)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // restore the scroll position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(null != preferences)
        {
            int listPosition = preferences.getInt("listIndex", 0);

            if(null != layoutManager)
            {
                layoutManager.scrollToPosition(listPosition);
            }
        }

        // manage playlist autostart settings
        if(null != playlist && null != audioService)
        {
            // auto-playing a particular track takes precedence over auto-playing the first track
            if(autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Autoplay takes over only if the service is stopped, or paused on a different
                // playlist. It never interrupts this playlist's paused track.
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                // reset to never do this again
                autoPlayTrack = -1;
            }

            // initial set up - play the first track
            else
            {
                // Without a service the autoplay flags are left for onServiceConnected.
                if(!autoPlayOnStart)
                {
                    return;
                }

                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }

            // play the first track only on the first call
            autoPlayOnStart = false;
        }
    }

    // set the elapsed time text
    private void setTimeText(String elapsedTime)
    {
        // obtain the view if we don't have it yet
        if(null == timeCurrentView)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        // set the display value if we have a view
        if(null != timeCurrentView)
        {
            timeCurrentView.setText(elapsedTime);
        }
    }

    // task getting the track info
    TrackInfoTask currentTask;

    // item the track info is being fetched for
    AudioItem pendingItem;

    // the last address that gave bad stream info
    volatile String lastBadHtml;

    // true while the activity is retained for a configuration change
    private boolean retainingInstance;

    // true if the playlist is expanded by the playlist manager
    private boolean playlistExpandable;

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    // track information scroll offset
    int trackInfoScrollY;

    // track information values shown in the dialog
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // show the track info once it has been fetched
    void fetchTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        // done processing this item
        currentTask = null;
        // Both are cleared on the calling thread before the posted dialog work runs.
        pendingItem = null;

        if(null != handler)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // make sure the progress indicator goes away
                    removeDialog(3);

                    // fill in the dialog values
                    setTrackInfo(item, streamInfo);

                    // start at the top of the dialog
                    trackInfoScrollY = 0;

                    // display the dialog
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    // fill in the track info values from the item and its stream info
    private void setTrackInfo(AudioItem item, StreamInfo streamInfo)
    {
        String description;
        // The comparison is by identity: only the exact object returned by StreamInfo.empty()
        // counts as no info.
        if(null != streamInfo && streamInfo != StreamInfo.empty())
        {
            String newline = System.getProperty("line.separator");
            // A non-empty song title is added after a blank line. For example, "Station" and
            // "Song" give "Station", an empty line, then "Song".
            trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + newline + newline + streamInfo.getSongTitle() : item.title;

            // show status and listener counts
            description = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + newline + getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))
                + newline + getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))
                + newline + getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))
                + newline + getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
        }

        // fall back to the title only
        else
        {
            trackInfoTitle = item.title;
            description = "";
        }

        // The stream summary (status, listeners and bitrate) is shown in the shoutcast field.
        // Artist, album and year are cleared.
        trackInfoShoutcast = description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // verify that track info is still displayed
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the menu type passed to requestPermissions (1, 2 or 3), and it is
        // mapped to the sound types 1, 2 and 4 the same way as in setRingtoneWithPermission. The
        // track comes from pendingTrack, so it must still be set when this arrives. An empty
        // grantResults means the request was interrupted, and then nothing is set. Both pending
        // values are cleared after every result, including codes passed to the superclass.
        switch(requestCode)
        {
            case 1:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrack, 1);
                }
                break;
            }

            case 2:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrack, 2);
                }
                break;
            }

            case 3:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrack, 4);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // reset pending values
        pendingType = -1;
        pendingTrack = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // check the storage permission before setting the sound
    private void setRingtoneWithPermission(int type, int trackNo)
    {
        // Both pending values are recorded together. A -1 in either one means no request is
        // outstanding, and onActivityResult checks both before retrying.
        if(pendingType != type || pendingTrack != trackNo)
        {
            pendingType = type;
            pendingTrack = trackNo;
        }

        // check if permission is granted
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // check if the rationale should be shown
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch(which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // On OK, pendingType itself is the request code, so the result
                                    // arrives under the same code 1, 2 or 3 as the direct request
                                    // below.
                                    ActivityCompat.requestPermissions(Radio110960.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                {
                                    pendingType = -1;
                                    pendingTrack = -1;
                                    break;
                                }
                            }
                        }
                    }, new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            pendingType = -1;
                            pendingTrack = -1;
                        }
                    }
                );
                return;
            }

            // request permission without showing the rationale
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            // On both permission-request paths the pending values stay set, so
            // onRequestPermissionsResult can still find the track. They are cleared there, or here
            // once the sound has been handed off.
            return;
        }

        // permission is already granted - set the sound
        switch(type)
        {
            // Menu types map to sound types as 1→1, 2→2 and 3→4. getRingtoneTypeName only accepts
            // 1, 2 and 4 and throws on anything else, so the raw menu type 3 must never reach
            // setRingtone.
            case 1:
            {
                setRingtone(trackNo, 1);
                break;
            }

            case 2:
            {
                setRingtone(trackNo, 2);
                break;
            }

            case 3:
            {
                setRingtone(trackNo, 4);
                break;
            }

            default:
            {
                break;
            }
        }

        // reset for another try
        pendingType = -1;
        pendingTrack = -1;
    }

    // set the track as ringtone, notification or alarm sound
    private void setRingtone(int trackNo, int ringtoneType)
    {
        // "mounted" is the value of Environment.MEDIA_MOUNTED. Without it no sound can be set.
        if("mounted".equals(Environment.getExternalStorageState()))
        {
            if(null != playlist)
            {
                AudioItem audioItem;
                if(playlist.isValidIndex(trackNo))
                {
                    audioItem = playlist.getItem(trackNo);
                }
                else
                {
                    audioItem = null;
                }

                if(null != audioItem)
                {
                    // live streams can't be used as sounds
                    if(audioItem.type.isLiveStream())
                    {
                        // Checks run in a fixed order: storage, playlist, valid index, not a
                        // stream, then telephony for ringtone type 1.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    // ringtones need a phone
                    if(!hasTelephony() && ringtoneType == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // have the service set the sound
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The service receives the item, the playlist folder for asset paths, and the
                    // mapped sound type.
                    intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
    }

    // returns the name of the sound type
    private String getRingtoneTypeName(int type)
    {
        int stringId;
        switch(type)
        {
            case 1:
            {
                stringId = R.string.ringtone;
                break;
            }
            case 2:
            {
                stringId = R.string.notification_sound;
                break;
            }
            case 4:
            {
                stringId = R.string.alarm_sound;
                break;
            }
            default:
            {
                // Only the sound types 1, 2 and 4 are valid here.
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(stringId);
    }


    // asynchronously update cache information of the playlist items
    final class PlaylistSyncTask extends AsyncTask
    {
        // reference to the main activity
        Radio110960 activity;

        /**
         * This task reads the activity's fields from a background thread. onStop cancels it, and
         * the loops stop at the next track once it is cancelled.
         */
        PlaylistSyncTask(Radio110960 activity)
        {
            this.activity = activity;
        }

        // run on background thread
        @Override
        protected final Object doInBackground(Object... params)
        {
            // verify that both the playlist and cache exist
            Playlist currentPlaylist = activity.playlist;
            // Nothing is checked unless both the playlist and the cache service exist. The result
            // is always a Boolean.
            boolean needRefresh = false;
            if(null != currentPlaylist && null != activity.cacheService)
            {
                boolean storageAvailable = NetworkState.isExternalStorageAvailable();
                boolean doPrefetch = NetworkState.isDownloadAllowed();

                if(null != activity.audioService)
                {
                    // get the currently playing track
                    final boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another list, the current track is AudioItem.empty().
                    AudioItem currentTrack = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for(int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex)
                    {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if(null == audioItem)
                        {
                            continue;
                        }
                        String fileName = audioItem.uri;

                        // check if this item is the current item
                        boolean currentItem = audioItem.isSameAs(currentTrack);

                        if(activity.cacheService.hasItem(fileName))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(fileName);
                            if(cacheItem.downloaded)
                            {
                                // An asset is marked not downloaded unless the storage is available
                                // and its cache file exists.
                                if(!(storageAvailable && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    activity.cacheService.setItemDownloaded(fileName, false);
                                    needRefresh = true;
                                }
                            }
                            else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // verify that the file really is available
                                if(storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    activity.cacheService.setItemDownloaded(fileName, true);
                                }

                                // the downloaded file does not exist any more
                                else
                                {
                                    activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                }

                                // A downloaded item is always rechecked and the list is always
                                // redrawn. A missing file drops its state to NONE.
                                needRefresh = true;
                            }

                            // download queued items if that's allowed
                            CacheItem.CacheState itemState = cacheItem.state;
                            // Queued items are downloaded only when prefetch is allowed, and only
                            // if they are downloadable and not streams.
                            if(doPrefetch && itemState == CacheItem.CacheState.QUEUED)
                            {
                                if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                {
                                    activity.cacheService.enqueueDownload(audioItem.uri);
                                }
                            }

                            // mark items that are no longer playing as stopped
                            else if((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !currentItem))
                            {
                                // Items still marked PLAYING or STREAMING that are no longer the
                                // service's current track are set to STOPPED.
                                activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                needRefresh = true;
                            }
                        }

                        // record the state of the playing item
                        if(samePlaylist && currentItem)
                        {
                            // The current track's cache state follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if(activity.audioService.isPlaying())
                            {
                                CacheItem.CacheState state = activity.audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                activity.cacheService.setItemStatus(fileName, state);
                                needRefresh = true;
                            }
                            else if(activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                needRefresh = true;
                            }
                        }
                    }
                }

                // the audio service does not exist yet
                else
                {
                    // Without a service only the asset and download checks run. Play states are
                    // left unchanged.
                    int trackCount = activity.playlist.size();
                    for(int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex)
                    {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if(null == audioItem)
                        {
                            continue;
                        }
                        String fileName = audioItem.uri;

                        if(activity.cacheService.hasItem(fileName))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(fileName);
                            if(cacheItem.downloaded)
                            {
                                if(!(storageAvailable && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    activity.cacheService.setItemDownloaded(fileName, false);
                                    needRefresh = true;
                                }
                            }
                            else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // verify that the file really is available
                                if(storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    activity.cacheService.setItemDownloaded(fileName, true);
                                }

                                // the downloaded file does not exist any more
                                else
                                {
                                    activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                }

                                needRefresh = true;
                            }
                        }
                    }
                }
            }

            else if(activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }

            return new Boolean(needRefresh);
        }

        @Override
        protected final void onCancelled()
        {
        }

        // refresh the list if the cache states changed
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean needsRefresh = (Boolean)result;
            // The list is redrawn only when some state changed and the task was not cancelled.
            if(!isCancelled() && needsRefresh && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // true if the cached file exists
    private boolean cachedFileExists(String fileName)
    {
        // This is false for a null or empty name, or when no cache service is bound.
        return null != cacheService && null != fileName && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
    }

    // create the dialogs
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
            // track info dialog
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView. onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // set up a dialog with a single OK to get rid of it
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i)
                    {
                        // OK and cancel both clear showingTrackInfo, so the dialog is not restored
                        // after rotation.
                        showingTrackInfo = false;
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, onClickListener)
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });

                return builder.create();
            }

            // progress while getting the track info
            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                // cancel the task if the user cancels the dialog
                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling only acts while a task runs. removeDialog discards the dialog
                        // so the next request creates a fresh one.
                        if(null != currentTask)
                        {
                            // mark the task as cancelled and clear local reference
                            currentTask.cancel(true);
                            currentTask = null;

                            // forget the pending item
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                };
                dialog.setOnCancelListener(listener);
                return dialog;
            }

            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    // true if the address is not the last one that gave bad stream info
    private boolean isNewHtml(String html)
    {
        // A null address is never new, so streams without an address skip the server query.
        return (null != html && !html.equals(lastBadHtml));
    }

    // build the text shared for a track
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String nowPlaying = "";
        if(null != audioItem)
        {
            String trackTitle = audioItem.title;
            if(null != trackTitle && trackTitle.length() > 0)
            {
                // add artist, album and year if available
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = null != artist && artist.length() > 0;
                boolean hasAlbum = null != album && album.length() > 0;
                boolean hasYear = null != year && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear)
                {
                    // Present parts are joined with ", " inside parentheses. For example, title
                    // "Song", artist "A" and year "1999" give "Song (A, 1999)".
                    nowPlaying = trackTitle + " (";
                    if(hasArtist)
                    {
                        nowPlaying += artist;
                        if(hasAlbum)
                        {
                            nowPlaying += ", " + album;
                        }
                        if(hasYear)
                        {
                            nowPlaying +=", " + year;
                        }
                    }
                    else if(hasAlbum)
                    {
                        nowPlaying += album;
                        if(hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if(hasYear)
                    {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                else
                {
                    nowPlaying = trackTitle;
                }

                // append the address of remote tracks
                if(audioItem.hasLink())
                {
                    if(nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    // Remote items get their address appended after a space.
                    nowPlaying += audioItem.uri;
                }
            }

            // no title - use the address
            else
            {
                String description = audioItem.uri;
                if(null != description && description.length() > 0)
                {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to string, even when the title is empty.
        return getString(R.string.listening_to, nowPlaying);
    }
}
