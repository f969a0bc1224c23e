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

public class Radio110967 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{	private static boolean enabled = true;
    /**
     * One helper shared by every instance of this activity; isParentReachable asks it whether the
     * parent screen can be reached with the "material" style.
     */
    private static AndromoActivity.NavigationHelper sharedHelper = new AndromoActivity.NavigationHelper();

// Handles
    int accentColor = -1;
    /**
     * Uri of the last live stream whose info lookup came back as StreamInfo.empty(); isNewHtml
     * compares against it so the same failing stream is not fetched again. It is written from a
     * TrackInfoTask listener, hence volatile, and survives recreation under the "LastBad7Html"
     * key.
     */
    volatile String lastBadHtml;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper; info-lookup
     * callbacks use it to touch dialogs and fields from there.
     */
    private final Handler handler = new Handler();
    /**
     * Toggles the elapsed-time view on each tick to make it blink while playback is paused; it is
     * started on Paused and stopped (with the view forced back to VISIBLE) on Preparing, Playing,
     * Stopped and in onStop, so the time never stays hidden.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    { @Override
      public final void run()
      {   if (Radio110967.this.timeView != null)
          {   if (Radio110967.this.blinkVisible)
                  Radio110967.this.timeView.setVisibility(View.VISIBLE);
              else
                  Radio110967.this.timeView.setVisibility(View.INVISIBLE);

              // The flag flips after it is applied, so the next tick shows the opposite state:
              // visible, hidden, visible, and so on.
              Radio110967.this.blinkVisible = !Radio110967.this.blinkVisible;
          }
      }
    });
    /**
     * Created and executed each time the cache service connects, and cancelled and cleared in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;

// Layout and UI
    protected RecyclerView playlistView;
    /**
     * Kept so the first fully visible row can be saved under "listIndex" and scrolled back to when
     * the list is refreshed.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu entry whose action view is expanded as a busy indicator while the playlist
     * is expanding; null until the options menu is built, and also when the menu is built without
     * a refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Root of the inflated track-info layout of dialog 2; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Looked up lazily by setCurrentTime; also the view the progressBlinker shows and hides.
     */
    private TextView timeView;
    /**
     * Looked up lazily by setTrackTitle. Setting it to null (playTrack, onStop) makes the next
     * updatePlayerUi rewrite the title from the service's now-playing text, because that method
     * only sets the title while this field is null.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Found only in the Stopped branch of AudioServiceReceiver; cleared in onStop so a fresh view
     * is found after restart.
     */
    private SeekBar progressBar;
    /**
     * Next visibility the blinker applies; flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Gates the share entry in the item context menu and the share action in
     * onContextItemSelected.
     */
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share entry from the toolbar menu.
     */
    private boolean shareVisible = true;
    /**
     * Ringtone, notification-sound and alarm-sound entries are offered only when their flag is
     * true; with all three false the permission paths below are unreachable from the menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private int toolbarColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can restore it.
     */
    private String statusText;
    /**
     * Background color taken from the toolbar palette in onToolbarSwatchReady.
     */
    private int swatchColor;

// Managers, services, and receivers
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and nulled in onStop, which keeps registrations one-to-one.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheServiceHolder pendingConnection;
    /**
     * Reference obtained in onServiceConnected; it is not cleared on unbind, only in onDestroy, so
     * code guarded by a null check may still reach a service that is no longer bound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

	/**
	 * True from the moment bindService is called until onStop; together with audioBound it stops
	 * onStart from binding twice while a connection is pending.
	 */
	private boolean audioBinding = false;
	/**
	 * Set by onServiceConnected and cleared on disconnect or unbind in onStop.
	 */
	private boolean audioBound = false;
	/**
	 * Guards the cache bindService call in onStart and the unbind in onStop.
	 */
	private boolean cacheBound;
	/**
	 * Item whose track info is being looked up; onPrepareDialog for dialog 3 reads it, and it is
	 * parcelled under "GettingTrackInfo" so a lookup in progress is known after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running info lookup, if any; cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * The trackInfo fields hold the content of dialog 2; they are filled just before
	 * showDialog(2), read by onPrepareDialog and saved in the instance state so the dialog can be
	 * rebuilt after rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * True while dialog 2 is meant to be on screen; cleared by its OK and cancel listeners.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist this screen shows; it may be the same object the audio service holds after
	 * onServiceConnected adopts the service's copy.
	 */
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Single Toast reused by showToast so a new message replaces the previous one instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Ringtone type (1 ringtone, 2 notification, 3 alarm) waiting on a permission prompt, or -1
	 * when nothing is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist row waiting on a permission prompt (a position despite the name), or -1 when
	 * nothing is pending; always set and cleared together with pendingRequestCode.
	 */
	private int pendingResultCode = -1;
	/**
	 * Play-from-the-top request for a fresh launch that did not come from a notification; consumed
	 * once by refreshPlaylistView or onServiceConnected, whichever finds both playlist and service
	 * first.
	 */
	private boolean shouldAutoPlay;
	/**
	 * Row to play from the "AutoPlayTrack" launch extra, or -1; takes priority over shouldAutoPlay
	 * and is cleared after one attempt.
	 */
	private int autoPlayIndex = -1;
	/**
	 * Whether the options menu keeps its refresh entry; true when the playlist can be expanded
	 * from its source.
	 */
	private boolean refreshNeeded;
	/**
	 * Result of Playlist.isExpandable for this playlist's resources; decides whether the playlist
	 * goes through load, save and expand at all.
	 */
	private boolean playlistExpandable;
	private boolean wasRetained;
	/**
	 * Set when the busy indicator was requested before the menu existed, so onCreateOptionsMenu
	 * can expand the refresh item once it does; saved as "StartProgressWhenActionReady".
	 */
	private boolean showRefresh;
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;

    /**
     * Builds the share text for one item as title, then a bracketed list of whichever of album,
     * artist and year are present, then the link. Example: title "Song", album "A", no artist,
     * year "2001", with a link "u" gives "Song (A, 2001) u", which is then placed in the
     * listening_to format.
     */
    private String listeningToText(AudioItem item)
    {   String result = "";

        if (item != null)
        {   String title = item.title;

            if (title != null && title.length() > 0)
            {   String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The bracket is added only if at least one of album, artist or year is non-empty,
                // so a bare title gets no empty "()".
                if (hasAlbum || hasArtist || hasYear)
                {   title += " (";

                    if (hasAlbum)
                    {   title += album;

                        if (hasArtist)
                            title += ", " + artist;

                        if (hasYear)
                            title += ", " + year;
                    }
                    else
                    {   if (hasArtist)
                        {   title += artist;

                            if (hasYear)
                                title += ", " + year;
                        }
                        else
                        {   if (hasYear)
                                title += year;
                        }
                    }

                    title += ")";
                }

                // Link items carry their uri in the text, separated by a space from any title
                // part.
                if (item.hasLink())
                {   if (title.length() > 0)
                        title += " ";

                    title += item.uri;
                }

                result = title;
            }
            else
            {   String url = item.uri;

                if (url != null && url.length() > 0)
                    result = item.uri;
            }
        }

        result = this.getString(R.string.listening_to, result);
        return result;
    }



	/**
	 * Records the pending type and row, then ensures external-storage write permission before
	 * setting the sound. With permission it maps type 1, 2 or 3 to the matching RingtoneManager
	 * constant and calls setRingtone; without it, it requests the permission using the type as
	 * request code so onRequestPermissionsResult can recover which sound was meant.
	 */
	private void setRingtoneWithPermission(int type, int position)
    {   this.pendingRequestCode = type;
        this.pendingResultCode = position;

        // When the system says a rationale should be shown (the user declined before), an
        // explanation dialog comes first and only its OK button issues the request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {   if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showMessageDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                { @Override
                  public void onClick(DialogInterface dialog, int which)
                  { switch (which)
                    {   case Dialog.BUTTON_NEGATIVE:
                        {   Radio110967.this.pendingRequestCode = -1;
                            Radio110967.this.pendingResultCode = -1;
                            break;
                        }

                        // The request code is the pending type, which onRequestPermissionsResult
                        // maps back to ringtone, notification or alarm.
                        case Dialog.BUTTON_POSITIVE:
                        {   ActivityCompat.requestPermissions(Radio110967.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio110967.this.pendingRequestCode);
                            break;
                        }

                        default:
                        {   Radio110967.this.pendingRequestCode = -1;
                            Radio110967.this.pendingResultCode = -1;
                            break;
                        }
                    }
                  }},
                  new DialogInterface.OnCancelListener()
                  { @Override
                    public void onCancel(DialogInterface dialog)
                    {   Radio110967.this.pendingRequestCode = -1;
                        Radio110967.this.pendingResultCode = -1;
                    }
                 });
            else
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
        else
        {   switch (type)
            {   case 1:
                {   this.setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {   this.setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {   this.setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // The pending pair is consumed once the sound request has been handed on.
            this.pendingRequestCode = -1;
            this.pendingResultCode = -1;
        }
    }




    /**
     * Asks Radio110967_PlaylistManager to load the saved playlist file; maxAge goes in the
     * MAX_AGE_MILLISECS extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver, not as a return value.
     */
    private void loadPlaylist(long maxAge)
    {   Intent intent = new Intent("com.fenvanix.texasusa.Radio110967.PlaylistManager.action.LOAD", null, this, Radio110967_PlaylistManager.class);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110967_playlist.json");
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }


    /**
     * Turns a live-stream lookup result into the fields of dialog 2. The work is posted to the
     * handler so the progress dialog is removed and dialog 2 is shown on the handler's thread,
     * whatever thread the lookup listener ran on.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {   this.infoTask = null;
        this.pendingItem = null;

        // Clearing the task and pending item first marks the lookup as finished before the dialog
        // swap happens.
        if (this.handler != null)
            this.handler.post(new Runnable()
            { @Override
              public void run()
              {   Radio110967.this.removeDialog(3);
                  String description = "";

                  // A null or empty result leaves only the item title and an empty statistics
                  // text, which onPrepareDialog turns into a hidden section.
                  if (info != null && info != StreamInfo.empty())
                  {   String newLine = System.getProperty("line.separator");
                      // With a song title the dialog title reads as the station title, a blank
                      // line, then the song; for example "Station\n\nSong" on a system whose line
                      // separator is "\n".
                      Radio110967.this.trackInfoTitle = (info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title);
                      // A non-zero status selects the online string, zero the offline string.
                      description += Radio110967.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                      description += Radio110967.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
                      description += Radio110967.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
                      description += Radio110967.this.getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
                      description += Radio110967.this.getString(R.string.metadata_bitrate, info.bitrate);
                  }
                  else
                      Radio110967.this.trackInfoTitle = item.title;

                  // The stream statistics are shown in the Shoutcast section
                  Radio110967.this.trackInfoShoutcast = description;
                  Radio110967.this.trackInfoArtist = "";
                  Radio110967.this.trackInfoAlbum = "";
                  Radio110967.this.trackInfoYear = "";
                  Radio110967.this.trackInfoDescription = item.description;
                  Radio110967.this.trackInfoScrollY = 0;
                  Radio110967.this.showingTrackInfo = true;
                  Radio110967.this.showDialog(2);
                  Radio110967.this.isNewHtml(item.uri);
              }});
    }

    /**
     * Applies the mode to the activity's playlist and separately to the service's playlist, since
     * the two may be different objects, then stores its name under PLAYLIST_MODE where
     * getPlaybackMode reads it back. Menu callers pass a null message and get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {   if (this.playlist != null)
            this.playlist.shuffleMode = mode;

        Playlist audioPlaylist = null;

        if (this.audioService != null)
            audioPlaylist = this.audioService.getPlaylist();

        if (audioPlaylist != null)
            audioPlaylist.shuffleMode = mode;

        SharedPreferences prefs = this.getAppPreferences();

        if (prefs != null)
        {   SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {   editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getPlaybackMode call right after sees the new
                // value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            this.showToast(message);
    }



    /**
     * Pushes the repeat mode to the service through setRepeatMode and to the activity's playlist,
     * then stores its name under REPEAT_MODE; the toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {   if (this.audioService != null)
            this.audioService.setRepeatMode(mode);

        if (this.playlist != null)
            this.playlist.repeatMode = mode;

        SharedPreferences prefs = this.getAppPreferences();

        if (prefs != null)
        {   SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {   editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            this.showToast(message);
    }



    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or
     * outside taps go to the separate cancel listener.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {   AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message)
                                                          .setPositiveButton(android.R.string.ok, listener)
                                                          .setNegativeButton(android.R.string.cancel, listener)
                                                          .setOnCancelListener(cancelListener)
                                                          .create();
        dialog.show();
    }




/**
 * Shows the pause button and hides play only when animate is true and the service is playing this
 * playlist; in every other case play is shown and pause hidden. The buttons are looked up lazily,
 * and a missing button is skipped.
 */
private void updatePlayPauseButtons(boolean animate)
    {   boolean isPlaying = (animate && this.isPlayingThisPlaylist());

        if (this.playButton == null)
            this.playButton = (ImageButton) this.findViewById(R.id.play);

        if (this.playButton != null)
        {   if (isPlaying)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);

        if (this.pauseButton != null)
        {   if (isPlaying)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }



    /**
     * True when the uri is non-null and differs from the last one that returned empty info; with
     * no failure recorded yet, every non-null uri counts as new.
     */
    private boolean isNewHtml(String html)
    {   boolean result = (html != null && !html.equals(this.lastBadHtml));
        return result;
    }


    /**
     * False when the cache service is not connected or the name is null or empty; otherwise the
     * file at the service's path for that name decides.
     */
    private boolean cacheFileExists(String fileName)
    {   return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }


   /**
    * Stores the pending type and row, then explains why the app needs to change system settings.
    * OK opens the system screen for this package with request code 50, and onActivityResult
    * resumes the ringtone flow if the permission was granted; any other outcome drops the pending
    * pair.
    */
   private void requestWriteSettingsPermission(final int type, final int position)
    {   this.pendingRequestCode = type;
        this.pendingResultCode = position;
        showMessageDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        { @Override
          public void onClick(DialogInterface dialog, int which)
          {   switch (which)
              {   case Dialog.BUTTON_NEGATIVE:
                  {   Radio110967.this.pendingRequestCode = -1;
                      Radio110967.this.pendingResultCode = -1;
                      break;
                  }

                  case Dialog.BUTTON_POSITIVE:
                  {   Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                      // The settings screen is addressed by a package: uri for this app's package.
                      intent.setData(Uri.parse("package:com.fenvanix.texasusa"));
                      Radio110967.this.startActivityForResult(intent, 50);
                      break;
                  }

                  default:
                  {   Radio110967.this.pendingRequestCode = -1;
                      Radio110967.this.pendingResultCode = -1;
                      break;
                  }
              }
          }},
          new DialogInterface.OnCancelListener()
          { @Override
            public void onCancel(DialogInterface dialog)
            {   Radio110967.this.pendingRequestCode = -1;
                Radio110967.this.pendingResultCode = -1;
            }
        });
    }

    // Hands the given playlist to the audio service, keeping the current track when the service plays the same list
    private void syncServicePlaylist(Playlist newPlaylist)
    {   if (this.audioService != null && newPlaylist != null)
        {   Playlist livePlaylist = this.audioService.getPlaylist();

            // When the service holds no playlist yet, the new one is simply handed over below.
            if (livePlaylist != null)
            {   Playlist.prepare();

                // Handing the service its own object again skips the index search and only
                // refreshes the playback state.
                if (livePlaylist != newPlaylist)
                {   if (!livePlaylist.matches(newPlaylist))
                        return;

                    // The service's index is trusted only when the item at it is the service's
                    // current item; otherwise the current item is found in the new list by item
                    // and then by uri. Example: the service plays X at index 4 of its list, and X
                    // sits at index 6 of the new one, so index 6 is used.
                    int currentIndex = livePlaylist.getCurrentIndex();

                    if (currentIndex == -1 || !AudioItem.areSame(livePlaylist.getItem(currentIndex), this.audioService.getCurrentItem()))
                    {   AudioItem currentItem = this.audioService.getCurrentItem();

                        if (currentItem != null)
                        {   currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                        }
                        else
                            currentIndex = -1;
                    }

                    // A failed search leaves -1, which is not a valid index, so the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }

                // Copying the service's state keeps the list rows showing the same play or pause
                // state as the service.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            // Same player type value 3 that every service call in this class uses.
            this.audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the one cached Toast gets the new text and is
     * shown again.
     */
    private void showToast(String message)
    {   if (message != null && message.length() > 0)
        {   if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (this.toast != null)
            {   this.toast.setText(message);
                this.toast.show();
            }
        }
    }


    /**
     * customColor -1 means derive the control color from the theme's toolbar_theme foreground; any
     * other value is used as given. If the theme attribute is missing and -1 is passed,
     * toolbarColor keeps its previous value. The result tints the play, pause and stop icons and
     * colors the title and time texts.
     */
    private void applyToolbarColors(int customColor)
    {   if (customColor == -1)
        {   int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {   customColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveColor(this, toolbarTheme));
                this.toolbarColor = customColor;
            }
        }
        else
            this.toolbarColor = customColor;

        // The text color starts equal to the control color and is replaced by the theme's
        // secondary color when a toolbar theme exists.
        this.toolbarTextColor = this.toolbarColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
            this.toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveColor(this, toolbarTheme), this.toolbarColor);

        ImageView playView = (ImageView) this.findViewById(R.id.play);

        if (playView != null)
            playView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);

        if (pauseView != null)
            pauseView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);

        TextView titleText = (TextView) this.findViewById(R.id.track_title);

        if (titleText != null)
            titleText.setTextColor(this.toolbarColor);

        TextView time = (TextView) this.findViewById(R.id.time_current);

        if (time != null)
            time.setTextColor(this.toolbarColor);

        ImageView stopView = (ImageView) this.findViewById(R.id.stop);

        if (stopView != null)
            stopView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    }




    /**
     * Checks in order that external storage is mounted, a playlist exists, the row holds an item,
     * the item is not a live stream, and, for the ringtone type only, that the device has
     * telephony. It then starts SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type; each failed check shows a long toast instead.
     */
    private void setRingtone(int position, int type)
    {   boolean mounted = (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));

        if (mounted)
        {   if (this.playlist != null)
            {   AudioItem item = null;

                if (this.playlist.isValidIndex(position))
                    item = this.playlist.getItem(position);

                if (item != null)
                {   if (item.type.isLiveStream())
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    else
                    {   if (this.hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
                        {   Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        }
                        else
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }


    /**
     * Looks the time view up once and writes the text; a layout without the view makes this a
     * no-op.
     */
    private void setCurrentTime(String text)
    {   if (this.timeView == null)
            this.timeView = (TextView) this.findViewById(R.id.time_current);

        if (this.timeView != null)
            this.timeView.setText(text);
    }

    /**
     * Moves the playlist's current index first, then reads the item through the adapter, so
     * adapter rows and playlist positions must line up. With a service reference it hands over
     * this playlist, turns autoplay off and starts the play action with TRACK_INDEX. It does
     * nothing when the row has no item or no service reference exists.
     */
    private void playTrack(int position)
    {   if (this.playlist != null)
            this.playlist.setCurrentIndex(position);

        AudioItem item = null;
        // playlistView is set in onCreate, so this must not run before it.
        PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();

        if (adapter != null)
            item = (AudioItem) adapter.getItem(position);

        if (item != null)
        {   if (this.audioService != null)
            {   this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", position);
                this.startService(intent);
                // Clearing the cached title view makes the next updatePlayerUi rewrite the title
                // for the new track.
                this.titleView = null;

                // The reference can outlive the binding after a disconnect; in that case the same
                // intent is used to bind again and the UI refresh waits for onServiceConnected.
                if (!this.audioBound)
                {   this.audioBinding = true;
                    this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    this.updatePlayerUi();
            }
        }
    }


    /**
     * statusText is updated even if the view cannot be found, so the text still survives in the
     * saved state.
     */
    private void setTrackTitle(String text)
    {   this.statusText = text;

        if (this.titleView == null)
            this.titleView = (TextView) this.findViewById(R.id.track_title);

        if (this.titleView != null)
            this.titleView.setText(text);
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, so callers must pass one of those constants.
     */
    private String getRingtoneTypeName(int type)
    {   String result;
        int resId;

        switch (type)
        {   case RingtoneManager.TYPE_RINGTONE:
            {   resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {   resId = R.string.alarm_sound;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {   resId = R.string.notification_sound;
                break;
            }

            default:
            {   throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        result = this.getString(resId);
        return result;
    }

    /**
     * Gives "radio_event", the lower-cased "Radio" with the "_event" suffix.
     */
    private static String getEventName()
    {   String name = "Radio".toLowerCase() + "_event";
        return name;
    }

    /**
     * Rebuilds the playlist from its source: a Playlist built from the asset path, automatic load
     * mode, the stored shuffle mode and repeat off is placed in the manager's static slot, then
     * the EXPAND service is started with the four resource array ids and asked to save afterwards.
     * The result returns as PLAYLIST_EXPANDED or ERROR, and the busy indicator is shown until
     * then.
     */
    private void expandPlaylist()
    {   Intent intent = new Intent("com.fenvanix.texasusa.Radio110967.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio110967_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio110967/radio_playlist_481928_504518_110967";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        // The handoff goes through the static setLoadedPlaylist before the service starts; the
        // receiver later reads the result from the same slot with getLoadedPlaylist.
        Radio110967_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio110967_track_files);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio110967_track_titles);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio110967_track_descriptions);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio110967_track_types);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110967_playlist.json");
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshItem();
    }

    /**
     * Creates the adapter on first use and otherwise swaps the playlist into it, scrolls back to
     * the saved "listIndex" row (0 if none was saved), then runs the one-time autoplay. Autoplay
     * needs both a playlist and a service reference; if either is missing the flags stay set for
     * onServiceConnected to use.
     */
    private void refreshPlaylistView()
    {   if (this.playlistView == null)
            return;

        if (this.playlistView.getAdapter() == null)
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio110967));
        else
        {   PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(this.playlist);
        }

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {   int listIndex = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(listIndex);
        }

        if (this.playlist != null && this.audioService != null)
        {   if (this.autoPlayIndex >= 0)
            {   boolean playing = this.playlist.matches(this.audioService.getPlaylist());

                // Autoplay starts only when the service is stopped, or paused on a different list,
                // so an already-playing or paused session on this list is not restarted.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playing))
                    this.playTrack(this.autoPlayIndex);

                // Both flags are cleared after the attempt whether or not a track started, so
                // autoplay happens at most once per launch.
                this.autoPlayIndex = -1;
                this.shouldAutoPlay = false;
            }
            else
            {   if (this.shouldAutoPlay)
                {   boolean playing = this.playlist.matches(this.audioService.getPlaylist());

                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !playing))
                        this.playTrack(0);

                    this.shouldAutoPlay = false;
                }
            }
        }
    }

    /**
     * A named preferences file, separate from the activity-private getPreferences file that holds
     * the list position.
     */
    private SharedPreferences getAppPreferences()
    {   SharedPreferences result = this.getSharedPreferences("com.fenvanix.texasusa.AudioActivity", Context.MODE_PRIVATE);
        return result;
    }

    /**
     * The stored PLAYLIST_MODE wins; without it the activity's playlist mode is used, then the
     * service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaybackMode()
    {   Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getAppPreferences();

        if (prefs != null && prefs.contains("PLAYLIST_MODE"))
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (mode == null)
        {   if (this.playlist != null)
                return this.playlist.shuffleMode;

            if (this.audioService != null)
                return this.audioService.getShuffleMode();

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) plus, when a playlist
     * exists, its playback state name and current index, all in the activity-private preferences.
     */
    private void savePlaylistPosition()
    {   if (this.layoutManager != null)
        {   int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {   SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {   editor.putInt("listIndex", listIndex);

                    if (this.playlist != null)
                    {   editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * False whenever either the service reference or the playlist is missing; otherwise the
     * playlist's matches test against the service's list decides.
     */
    private boolean isPlayingThisPlaylist()
    {   boolean result;

        if (this.audioService != null && this.playlist != null)
            result = this.playlist.matches(this.audioService.getPlaylist());
        else
            result = false;

        return result;
    }

    /**
     * Before API 23 no write-settings grant exists, so the answer is always true there.
     */
    private boolean canWriteSettings()
    {   boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        else
            result = true;

        return result;
    }

    /**
     * A missing telephony manager is treated as having telephony; only PHONE_TYPE_NONE counts as a
     * device without phone service.
     */
    private boolean hasTelephony()
    {   TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * If the menu item exists its action view is expanded as the busy indicator and nothing is
     * left pending; otherwise showRefresh stays true so onCreateOptionsMenu can expand it once the
     * menu is built.
     */
    private void showRefreshItem()
    {   boolean icon = true;

        if (this.refreshItem != null)
        {   icon = false;
            MenuItemCompat.expandActionView(this.refreshItem);
        }

        this.showRefresh = icon;
    }

    /**
     * Collapses the indicator if the menu exists and always clears the pending request.
     */
    private void hideRefreshItem()
    {   if (this.refreshItem != null)
            MenuItemCompat.collapseActionView(this.refreshItem);

        this.showRefresh = false;
    }

    /**
     * Acts only when the service is playing this playlist. An active service gets its title
     * written (only when the cached title view is null), elapsed time shown ("0:00" when the
     * position is -1) and, if playing, the progress updater scheduled one second out; an inactive
     * one shows "0:00".
     */
    private void updatePlayerUi()
    {   if (this.audioService != null && this.isPlayingThisPlaylist())
        {   if (this.audioService.isActive())
            {   if (this.titleView == null)
                    this.setTrackTitle(this.audioService.getNowPlayingText());

                int position = this.audioService.getPosition();
                this.setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (this.audioService.isPlaying())
                {   if (this.timeView != null)
                    {   this.timeView.removeCallbacks(this.progressUpdater);
                        this.timeView.postDelayed(this.progressUpdater, 1000L);
                    }
                }
            }
            else
                this.setCurrentTime("0:00");

            // isPlaying doubles as the animate flag, so the pause button appears only while the
            // service is actually playing.
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Puts this playlist into the manager's static slot and starts the SAVE action for the same
     * file name that loadPlaylist reads; the PLAYLIST_SAVED broadcast it produces is ignored by
     * the receiver.
     */
    private void savePlaylist()
    {   Intent intent = new Intent("com.fenvanix.texasusa.Radio110967.PlaylistManager.action.SAVE", null, this, Radio110967_PlaylistManager.class);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110967_playlist.json");
        Radio110967_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }



    /**
     * Reconciles the cache service's records for every playlist row with the files on disk and
     * with the live playback state, off the UI thread. It returns whether any record changed, and
     * onPostExecute then redraws the list. It reads the activity's fields directly through
     * activity, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {   Radio110967 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected  Object doInBackground(Object[] params)
        {   boolean changed = false;

            // With no playlist or no connected cache service there is nothing to compare and the
            // result stays false.
            if (this.activity.playlist != null && this.activity.audioCacheService != null)
            {   boolean cacheAvailable = NetworkState.isExternalStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                boolean isPlayingThisPlaylist = false;
                AudioItem currentItem = null;

                // With a service reference the loop also updates playing, streaming and paused
                // marks; without one only the file checks below run.
                if (this.activity.audioService != null)
                {   isPlayingThisPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());

                    // When another list is playing, the empty item stands in as the current item,
                    // so no row here is treated as current.
                    if (isPlayingThisPlaylist)
                        currentItem = this.activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    int trackCount = this.activity.playlist.size();

                    // Each pass checks isCancelled, so onStop's cancel ends the walk at the next
                    // row.
                    for (int i = 0; i < trackCount; i++)
                    {   if (this.isCancelled())
                            break;

                        AudioItem item = this.activity.playlist.getItem(i);

                        if (item != null)
                        {   String path = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (this.activity.audioCacheService.hasItem(path))
                            {   CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(path);

                                // A record not flagged downloaded but in state DOWNLOADED is
                                // confirmed against the file: it becomes downloaded when the file
                                // is there, and is reset to NONE when the file is gone or storage
                                // is unavailable.
                                if (!cacheItem.downloaded)
                                {   if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {   boolean fileExists = (cacheAvailable && this.activity.cacheFileExists(cacheItem.fileName));

                                        if (fileExists)
                                            this.activity.audioCacheService.setItemDownloaded(path, true);
                                        else
                                            this.activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);

                                        changed = true;
                                    }
                                }
                                else
                                {   boolean fileExists = (cacheAvailable && this.activity.cacheFileExists(cacheItem.fileName));

                                    if (!fileExists)
                                    {   this.activity.audioCacheService.setItemDownloaded(path, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads are resubmitted only when downloads are allowed
                                // and the item is downloadable and not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {   if (item.isDownloadable())
                                    {   if (!item.type.isLiveStream())
                                            this.activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {   if (!isPlayingThisPlaylist || !isCurrentItem)
                                    {   this.activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item gets STREAMING, PLAYING or PAUSED to mirror the
                            // service; any other service state leaves its mark unchanged.
                            if (isPlayingThisPlaylist && isCurrentItem)
                            {   CacheItem.CacheState cacheState;

                                if (this.activity.audioService.isPlaying())
                                {   if (this.activity.audioService.isStreaming())
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    else
                                        cacheState = CacheItem.CacheState.PLAYING;
                                }
                                else if (this.activity.audioService.isPaused())
                                    cacheState = CacheItem.CacheState.PAUSED;
                                else
                                    continue;

                                this.activity.audioCacheService.setItemStatus(path, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {   int trackCount = this.activity.playlist.size();

                    for (int i = 0; i < trackCount; i++)
                    {   if (this.isCancelled())
                            break;

                        AudioItem item = this.activity.playlist.getItem(i);

                        if (item != null)
                        {   String path = item.uri;

                            if (this.activity.audioCacheService.hasItem(path))
                            {   CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(path);

                                if (!cacheItem.downloaded)
                                {   if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {   boolean fileExists = (cacheAvailable && this.activity.cacheFileExists(cacheItem.fileName));

                                        if (fileExists)
                                            this.activity.audioCacheService.setItemDownloaded(path, true);
                                        else
                                            this.activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);

                                        changed = true;
                                    }
                                    else
                                        continue;
                                }
                                else
                                {   boolean fileExists = (cacheAvailable && this.activity.cacheFileExists(cacheItem.fileName));

                                    if (!fileExists)
                                    {   this.activity.audioCacheService.setItemDownloaded(path, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null)
            {   AudioCacheService cacheService = this.activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object object)
        {   Boolean changed = (Boolean) object;

            // A cancelled task never touches the list, even if it found changes before being
            // cancelled.
            if (!this.isCancelled())
            {   if (changed)
                    if (this.activity.playlistView != null)
                    {   RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {   @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {   @Override
        public void onReceive(Context context, Intent intent)
        {   String action = intent.getAction();

            if (!"com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.fenvanix.texasusa.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Handles the playlist manager's results: LOADED and EXPANDED install the manager's playlist,
     * NOT_LOADED falls back to expanding from the source, SAVED is ignored, and ERROR only hides
     * the busy indicator after a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {   @Override
        public void onReceive(Context context, Intent intent)
        {   String action = intent.getAction();
            AudioService.PlaybackState playerState;
            Playlist savedPlaylist;

            if ("com.fenvanix.texasusa.Radio110967.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {   boolean playing = false;

                if (Radio110967.this.audioService != null)
                {   savedPlaylist = Radio110967.this.audioService.getPlaylist();
                    // Computed before this.playlist is replaced: true when the service has no list
                    // or its list matches the one shown so far, meaning the service was on this
                    // playlist and should follow the new copy.
                    playing = (savedPlaylist == null || savedPlaylist.matches(Radio110967.this.playlist));
                }

                // A freshly loaded list always starts with repeat off and the stored shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio110967.this.getPlaybackMode();
                Playlist loadedPlaylist = Radio110967_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {   Radio110967.this.playlist = loadedPlaylist;
                    Radio110967.this.playlist.repeatMode = repeatMode;
                    Radio110967.this.playlist.shuffleMode = shuffleMode;
                    // Order matters: the service is synced first so its current track carries
                    // over, then the view is refreshed (which may autoplay), then the list is
                    // saved back to the file.
                    Radio110967.this.syncServicePlaylist(Radio110967.this.playlist);
                    Radio110967.this.refreshPlaylistView();
                    Radio110967.this.savePlaylist();

                    // playing can only be true when a service reference existed, so audioService
                    // is non-null here.
                    if (playing)
                    {   Radio110967.this.audioService.setPlaylist(Radio110967.this.playlist);
                        Radio110967.this.audioService.playerType = 3;
                    }

                    Radio110967.this.updatePlayerUi();

                    // If the service is paused on this list, blinking resumes so the paused state
                    // is visible straight after loading.
                    if (Radio110967.this.audioService != null && Radio110967.this.isPlayingThisPlaylist())
                    {   playerState = Radio110967.this.audioService.getPlaybackState();

                        if (playerState == AudioService.PlaybackState.Paused)
                            if (Radio110967.this.progressBlinker != null)
                                Radio110967.this.progressBlinker.start();
                    }
                }
            }
            else if ("com.fenvanix.texasusa.Radio110967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                Radio110967.this.expandPlaylist();
            else if ("com.fenvanix.texasusa.Radio110967.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {   boolean playing = false;

                if (Radio110967.this.audioService != null)
                {   savedPlaylist = Radio110967.this.audioService.getPlaylist();
                    playing = (savedPlaylist == null || savedPlaylist.matches(Radio110967.this.playlist));
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio110967.this.getPlaybackMode();
                Playlist loadedPlaylist = Radio110967_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {   Radio110967.this.playlist = loadedPlaylist;
                    Radio110967.this.playlist.repeatMode = repeatMode;
                    Radio110967.this.playlist.shuffleMode = shuffleMode;
                    Radio110967.this.syncServicePlaylist(Radio110967.this.playlist);
                    Radio110967.this.refreshPlaylistView();

                    if (playing)
                    {   Radio110967.this.audioService.setPlaylist(Radio110967.this.playlist);
                        Radio110967.this.audioService.playerType = 3;
                    }
                }

                Radio110967.this.hideRefreshItem();
            }
            else if ("com.fenvanix.texasusa.Radio110967.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.fenvanix.texasusa.Radio110967.PlaylistManager.broadcast.ERROR".equals(action))
            {   String status = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS");

                // The STATUS extra holds a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for anything else.
                if (status != null)
                {   PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {   case ERROR_EXPANDING:
                        {   Radio110967.this.hideRefreshItem();
                            break;
                        }

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        {   break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to the audio service's broadcasts only while it is playing this playlist; broadcasts
     * about any other list are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {   @Override
        public void onReceive(Context context, Intent intent)
        {   String action = intent.getAction();

            if (!Radio110967.this.isPlayingThisPlaylist())
                return;

            if ("com.fenvanix.texasusa.broadcast.STATE_CHANGED".equals(action))
            {   String state = intent.getStringExtra("com.fenvanix.texasusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 0);

                // Each playback state resets the parts of the controls it affects, and the list is
                // redrawn afterwards so row indicators follow the new state.
                switch (AudioService.PlaybackState.valueOf(state))
                {   case Preparing:
                    {   if (Radio110967.this.audioService != null)
                            Radio110967.this.setTrackTitle(Radio110967.this.audioService.getNowPlayingText());

                        // Passing true shows pause as soon as the service reports it is playing
                        // this list.
                        Radio110967.this.updatePlayPauseButtons(true);

                        if (Radio110967.this.progressBlinker != null && Radio110967.this.timeView != null)
                        {   Radio110967.this.progressBlinker.stop();
                            Radio110967.this.timeView.setVisibility(View.VISIBLE);
                        }

                        if (Radio110967.this.progressBar != null)
                            Radio110967.this.progressBar.setProgress(0);

                        Radio110967.this.setCurrentTime("0:00");
                        break;
                    }

                    // Playing reuses updatePlayerUi, which also restarts the one-second progress
                    // chain, and stops any blinking left from a pause.
                    case Playing:
                    {   Radio110967.this.updatePlayerUi();

                        Radio110967.this.updatePlayPauseButtons(true);

                        if (Radio110967.this.progressBlinker != null && Radio110967.this.timeView != null)
                        {   Radio110967.this.progressBlinker.stop();
                            Radio110967.this.timeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    // Paused shows the play button and starts the blinking time display.
                    case Paused:
                    {   Radio110967.this.updatePlayPauseButtons(false);

                        if (Radio110967.this.progressBlinker != null)
                            Radio110967.this.progressBlinker.start();

                        break;
                    }

                    // Stopped zeroes the seek bar and time, shows play, and blanks the title
                    // unless it already reads the "no track" text.
                    case Stopped:
                    {   if (Radio110967.this.progressBar == null)
                            Radio110967.this.progressBar = (SeekBar) Radio110967.this.findViewById(R.id.seekbar);

                        if (Radio110967.this.progressBar != null)
                            Radio110967.this.progressBar.setProgress(0);

                        Radio110967.this.setCurrentTime("0:00");

                        Radio110967.this.updatePlayPauseButtons(false);

                        if (Radio110967.this.progressBlinker != null && Radio110967.this.timeView != null)
                        {   Radio110967.this.progressBlinker.stop();
                            Radio110967.this.timeView.setVisibility(View.VISIBLE);
                        }

                        if (Radio110967.this.statusText != null && !Radio110967.this.statusText.equals(Radio110967.this.getString(R.string.no_track)))
                            Radio110967.this.setTrackTitle("");

                        break;
                    }
                }

                RecyclerView.Adapter adapter = Radio110967.this.playlistView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.fenvanix.texasusa.broadcast.POSITION_CHANGED".equals(action))
            {   if (Radio110967.this.progressBar != null)
                {   int position = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    Radio110967.this.progressBar.setProgress(position);
                    Radio110967.this.setCurrentTime(TimeFormatter.format(position));
                }
                else
                {   int position = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    Radio110967.this.setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {   String text = intent.getStringExtra("com.fenvanix.texasusa.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes the "no track" string; while the service is
                // stopped, a real text is blanked unless the title already reads "no track".
                if (text != null && text.length() != 0)
                {   if (Radio110967.this.audioService != null && Radio110967.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        if (Radio110967.this.statusText != null && !Radio110967.this.statusText.equals(Radio110967.this.getString(R.string.no_track)))
                            text = "";
                }
                else
                    text = Radio110967.this.getString(R.string.no_track);

                Radio110967.this.setTrackTitle(text);
            }
            else if ("com.fenvanix.texasusa.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.fenvanix.texasusa.broadcast.ERROR".equals(action))
            {   String message = intent.getStringExtra("com.fenvanix.texasusa.extra.ERROR_MESSAGE");

                if (message != null)
                    Radio110967.this.setTrackTitle(message);
            }
        }
    }

    /**
     * Takes the service from the binder, refreshes the controls and, when a playlist is already
     * loaded, reconciles it with the service's list before running the one-time autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    { @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {   ServiceBinder serviceBinder = (ServiceBinder) service;
          // The service comes from serviceRef.get() on the binder; a null result leaves
          // audioService null and skips the playlist steps below.
          Radio110967.this.audioService = (AudioService) serviceBinder.serviceRef.get();
          Radio110967.this.audioBound = true;
          Radio110967.this.updatePlayerUi();

          if (Radio110967.this.audioService != null && Radio110967.this.isPlayingThisPlaylist())
          {   AudioService.PlaybackState state = Radio110967.this.audioService.getPlaybackState();

              if (state == AudioService.PlaybackState.Paused)
                  if (Radio110967.this.progressBlinker != null)
                      Radio110967.this.progressBlinker.start();
          }

          if (Radio110967.this.playlist != null && Radio110967.this.audioService != null)
          {   Playlist savedPlaylist = Radio110967.this.audioService.getPlaylist();

              // An empty service takes this playlist; a matching one keeps its own object, which
              // this activity and its adapter then adopt so both sides share one list; a
              // non-matching one is left alone.
              if (savedPlaylist == null || savedPlaylist.size() == 0)
              {   Radio110967.this.audioService.setPlaylist(Radio110967.this.playlist);
                  Radio110967.this.audioService.playerType = 3;
                  Radio110967.this.audioService.setAutoPlay(false);
              }
              else if (Radio110967.this.playlist.matches(savedPlaylist))
              {   Radio110967.this.playlist = savedPlaylist;
                  Radio110967.this.audioService.playerType = 3;
                  Radio110967.this.audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) Radio110967.this.playlistView.getAdapter();

                  if (adapter != null)
                      adapter.setPlaylist(savedPlaylist);
              }

              // Autoplay also runs here, because the playlist may be ready before the service
              // connects. An explicit row wins over track 0, and both flags are cleared so it
              // happens once. As in refreshPlaylistView(), it starts only when the service is
              // stopped, or paused on another list.
              boolean canAutoPlay = Radio110967.this.audioService.isStopped() || (Radio110967.this.audioService.isPaused() && !Radio110967.this.playlist.matches(Radio110967.this.audioService.getPlaylist()));
              if (Radio110967.this.autoPlayIndex >= 0)
              {   if (canAutoPlay)
                      Radio110967.this.playTrack(Radio110967.this.autoPlayIndex);
                  Radio110967.this.autoPlayIndex = -1;
                  Radio110967.this.shouldAutoPlay = false;
              }
              else if (Radio110967.this.shouldAutoPlay)
              {   if (canAutoPlay)
                      Radio110967.this.playTrack(0);
                  Radio110967.this.shouldAutoPlay = false;
              }
          }
      }

      // Only the bound flag is cleared; audioService still holds the last reference until
      // onDestroy.
      @Override
      public void onServiceDisconnected(ComponentName name)
      {   Radio110967.this.audioBound = false;
      }
    };

    /**
     * Once the cache service connects, it selects "audio_cache.dat" and loads this screen's
     * "Radio110967_cache.dat"; the sync task starts only after both calls, so it walks the records
     * just loaded.
     */
    private  ServiceConnection cacheConnection = new ServiceConnection()
    { @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {   ServiceBinder serviceBinder = (ServiceBinder) service;
          Radio110967.this.audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
          Radio110967.this.cacheBound = true;
          Radio110967.this.audioCacheService.selectCache("audio_cache.dat");
          Radio110967.this.audioCacheService.loadCache("Radio110967_cache.dat");
          Radio110967.this.cacheSyncTask = new CacheSyncTask();
          Radio110967.this.cacheSyncTask.activity = Radio110967.this;
          Radio110967.this.cacheSyncTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {   Radio110967.this.cacheBound = false;
          // Any pending cache connection is forgotten when the service goes away.
          Radio110967.this.pendingConnection = null;
      }
    };

    /**
     * Polls the service position once a second while it is playing and writes it to the seek bar
     * and time text; -1 shows "0:00". It reposts itself on whichever view it updated, so the chain
     * stops on its own once playback stops.
     */
    private Runnable progressUpdater = new Runnable()
    { @Override
      public void run()
      {
          if (Radio110967.this.audioService != null)
          {   if (Radio110967.this.progressBar != null)
              {   int position = Radio110967.this.audioService.getPosition();

                  if (position != -1)
                  {   Radio110967.this.progressBar.setProgress(position);
                      Radio110967.this.setCurrentTime(TimeFormatter.format(position));
                  }
                  else
                  {   Radio110967.this.progressBar.setProgress(position);
                      Radio110967.this.setCurrentTime("0:00");
                  }

                  if (Radio110967.this.audioService.isPlaying())
                      Radio110967.this.progressBar.postDelayed(Radio110967.this.progressUpdater, 1000L);
              }
              else
              {   int position = Radio110967.this.audioService.getPosition();

                  if (position != -1)
                      Radio110967.this.setCurrentTime(TimeFormatter.format(position));
                  else
                      Radio110967.this.setCurrentTime("0:00");

                  if (Radio110967.this.audioService.isPlaying())
                      Radio110967.this.timeView.postDelayed(Radio110967.this.progressUpdater, 1000L);
              }
          }
      }
    };

    /**
     * Negative positions (such as RecyclerView.NO_POSITION) are ignored; otherwise the row starts
     * playing.
     */
    @Override
    public final void onItemClick(int position)
    {   if (position < 0)
            return;

        this.playTrack(position);
        String eventName = getEventName();
        String eventParams = this.getActivityTitleForAnalytics();
     }

    /**
     * Each entry's group id encodes the action and its item id carries the row position, which
     * onContextItemSelected reads back. Nothing is added for an invalid row; an empty row still
     * gets the generic header and the ringtone, notification, alarm and share entries their flags
     * allow.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {   String title;

        if (this.playlist != null)
        {   if (this.playlist.isValidIndex(position))
            {   AudioItem item = this.playlist.getItem(position);

                if (item != null)
                {   title = item.title;
                    menu.setHeaderTitle(title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);

                // The ringtone entry also requires telephony, matching the check in setRingtone.
                if (this.ringtoneAllowed && this.hasTelephony())
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

                if (this.notificationAllowed)
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

                if (this.alarmAllowed)
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

                if (this.shareAllowed)
                    menu.add(4, position, 0, R.string.audio_context_menu_share);

                // Download entries appear only for downloadable, non-live items.
                if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                {   menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {   String result = this.getString(R.string.Radio110967_activity_title);
        return result;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {   String result = "Radio";
        return result;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {   return false;
    }


    @Override
    public String[] getParentClassNamesArray()
    {   String[] result = this.getResources().getStringArray(R.array.activity_000_classes);
        return result;
    }

    @Override
    protected boolean isDetailActivity()
    {   boolean result = false;
        return result;
    }


    /**
     * Delegates to the shared helper with the "material" style.
     */
    @Override
    protected boolean isParentReachable()
    {   boolean result = Radio110967.sharedHelper.isReachable(this, "material");
        return result;
    }


    @Override
    protected boolean isToolbarEnabled()
    {   boolean result = true;
        return result;
    }


    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. When
     * the grant arrived and a type and row are pending, the ringtone flow resumes and may go on to
     * ask for storage permission; otherwise the pending pair is dropped. Every result is still
     * passed to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {   if (requestCode == 50)
        {   boolean canWriteSettings = this.canWriteSettings();

            if (canWriteSettings)
            {   if (this.pendingRequestCode != -1 && this.pendingResultCode != -1)
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingResultCode);
            }
            else
            {   this.pendingRequestCode = -1;
                this.pendingResultCode = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }


    @Override
    public void onBackPressed()
    {   super.onBackPressed();
    }




    /**
     * Routes the control bar. Play hands this playlist to the service and starts at its current
     * index (0 without a playlist); pause and stop send the matching service actions; previous and
     * next go to the service when it plays this list, and otherwise only move this playlist's
     * cursor and redraw. Shuffle toggles the stored mode and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View view)
    {   if (view != null)
        {   int id = view.getId();
            String eventName;
            String eventParams;

            if (id == R.id.play)
            {   if (this.audioService != null)
                {   this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    eventName = getEventName();
                    eventParams = this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {   if (this.audioService != null)
                {   Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (id == R.id.stop)
            {   if (this.audioService != null)
                {   Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (id == R.id.prev)
            {   if (this.isPlayingThisPlaylist())
                {   Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                else
                {   if (this.playlist != null)
                    {   this.playlist.previous();
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {   if (this.isPlayingThisPlaylist())
                {   Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                else
                {   if (this.playlist != null)
                    {   this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {   if (this.getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                else
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {   Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

                // A missing playlist or a null repeat mode counts as OFF, so the first tap always
                // switches to repeating one track.
                if (this.playlist != null && this.playlist.repeatMode != null)
                    mode = this.playlist.repeatMode;

                switch (mode)
                {   case OFF:
                    {   this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {   this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {   this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }


    /**
     * The item id is the row stored by onCreateItemContextMenu; -1 and unknown groups go to the
     * base class. Handled groups return true even when their guards prevent any action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {   boolean result;
        int position = item.getItemId();

        if (position != -1)
        {   int groupId = item.getGroupId();
            String eventName;
            String eventParams;
            result = true;

            switch (groupId)
            {   case 4:  // share
                {   Intent chooseIntent = null;

                    if (this.shareAllowed)
                    {   if (this.playlist != null)
                        {   AudioItem audioItem = this.playlist.getItem(position);

                            if (audioItem != null)
                            {   String message = this.listeningToText(audioItem);

                                // Share text falls back to the app name in the listening_to format
                                // when the built text is empty.
                                if (message.length() == 0)
                                    message = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));

                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                                chooseIntent = sendIntent;
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (chooseIntent != null)
                            this.startActivity(chooseIntent);
                    }

                    break;
                }

                // The ringtone, notification and alarm entries first need the write-settings grant
                // (API 23 and up), then storage permission through setRingtoneWithPermission.
                case 1:  // ringtone
                {   if (this.ringtoneAllowed)
                    {   if (this.canWriteSettings())
                            this.setRingtoneWithPermission(1, position);
                        else
                            this.requestWriteSettingsPermission(1, position);
                    }

                    break;
                }

                case 2:  // notification sound
                {   if (this.notificationAllowed)
                    {   if (this.canWriteSettings())
                            this.setRingtoneWithPermission(2, position);
                        else
                            this.requestWriteSettingsPermission(2, position);
                    }

                    break;
                }

                case 3:  // alarm sound
                {   if (this.alarmAllowed)
                    {   if (this.canWriteSettings())
                            this.setRingtoneWithPermission(3, position);
                        else
                            this.requestWriteSettingsPermission(3, position);
                    }

                    break;
                }

                case 13:  // cancel download
                {   if (this.playlist != null && this.audioCacheService != null)
                    {   AudioItem audioItem = this.playlist.getItem(position);

                        if (audioItem != null)
                            this.audioCacheService.cancelDownload(audioItem.uri);
                    }

                    break;
                }

                // Without a bound cache service the delete is sent as an intent, which starts the
                // service to do it.
                case 19:  // delete download
                {   if (this.playlist != null)
                    {   AudioItem audioItem = this.playlist.getItem(position);

                        if (audioItem != null)
                        {   if (this.audioCacheService != null)
                                this.audioCacheService.deleteCachedFile(audioItem.uri);
                            else
                            {   Intent intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }

                    break;
                }

                // Same fallback as delete: the DOWNLOAD intent carries AUTOPLAY false.
                case 12:  // download
                {   if (this.playlist != null)
                    {   AudioItem audioItem = this.playlist.getItem(position);

                        if (audioItem != null)
                        {   if (audioItem.isDownloadable())
                            {   if (!audioItem.type.isLiveStream())
                                {   if (this.audioCacheService != null)
                                        this.audioCacheService.enqueueDownload(audioItem.uri);
                                    else
                                    {   Intent intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                                        boolean autoPlay = false;
                                        intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", autoPlay);
                                        this.startService(intent);
                                    }
                                }
                            }
                        }
                    }

                    break;
                }

                // Builds the play request the cache service fires once the file has arrived: a
                // PLAY intent for this row and playlist, carrying a PendingIntent that reloads the
                // playlist file so the service can rebuild the list if needed. Both PendingIntents
                // get fresh codes from RequestCodes.next(), so separate downloads do not resolve
                // to the same PendingIntent.
                case 11:  // download and play
                {   if (this.playlist != null)
                    {   AudioItem audioItem = this.playlist.getItem(position);

                        if (audioItem != null)
                        {   if (audioItem.isDownloadable())
                            {   if (!audioItem.type.isLiveStream())
                                {   int requestCode = RequestCodes.next();
                                    Playlist activePlaylist = this.playlist;
                                    String title = audioItem.title;
                                    Intent audioIntent = new Intent("com.fenvanix.texasusa.audio.action.PLAY", null, this, AudioService.class);
                                    audioIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", position);
                                    audioIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);

                                    if (activePlaylist != null)
                                    {   String playlistId = activePlaylist.id;
                                        audioIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_ID", playlistId);
                                    }

                                    audioIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_MANAGER_PREFIX", Radio110967_PlaylistManager.getPrefix());

                                    if (title != null && !title.isEmpty())
                                        audioIntent.putExtra("com.fenvanix.texasusa.extra.TITLE", title);

                                    Intent loadIntent = Radio110967_PlaylistManager.createLoadIntent(this, "Radio110967_playlist.json");
                                    PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                                    audioIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                                    // Flags 0 means an existing PendingIntent with the same code
                                    // and intent would be reused rather than replaced.
                                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);

                                    // download(uri, false, true, intent) on a bound service;
                                    // otherwise the same request goes out as a DOWNLOAD intent
                                    // with AUTOPLAY true and the PendingIntent attached.
                                    if (autoplayIntent != null)
                                    {   if (this.audioCacheService != null)
                                            this.audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                                        else
                                        {   Intent intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                                            boolean autoPlay = true;
                                            intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", autoPlay);
                                            intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            this.startService(intent);
                                        }

                                        eventName = getEventName();
                                        eventParams = this.getActivityTitleForAnalytics();
                                    }
                                    else
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }

                    break;
                }

                case 14:  // play
                case 15:
                {   this.playTrack(position);
                    eventName = getEventName();
                    eventParams = this.getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop act only when this row is the current track of the list the
                // service is playing.
                case 16:  // pause
                {   boolean playing = false;

                    if (this.audioService != null && this.playlist != null)
                        playing = (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position));

                    if (playing)
                    {   this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }

                    break;
                }

                case 17:  // stop
                {   boolean playing = false;

                    if (this.audioService != null && this.playlist != null)
                        playing = (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position));

                    if (playing)
                    {   this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }

                    break;
                }

                // Rewinds the row's saved progress to 0 in the cache record; if the row is playing
                // now, the service position is reset too. The list is redrawn only if something
                // was updated, which without a cache service happens only for the playing row.
                case 18:  // reset position
                {   if (this.audioService != null && this.playlist != null)
                    {   boolean updated = false;
                        boolean playing = (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position));

                        if (playing)
                        {   this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetPosition();

                            if (this.audioCacheService != null)
                            {   int progress = 0;
                                this.audioCacheService.setItemProgress(this.playlist.getUri(position), progress);
                            }

                            updated = true;
                        }
                        else
                        {   if (this.audioCacheService != null)
                            {   int progress = 0;
                                this.audioCacheService.setItemProgress(this.playlist.getUri(position), progress);
                                updated = true;
                            }
                        }

                        if (updated)
                        {   RecyclerView.Adapter adapter = this.playlistView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                }

                // Only stores the item and shows the progress dialog; onPrepareDialog for dialog 3
                // starts the actual lookup.
                case 6:  // track info
                {   if (this.playlist != null)
                    {   AudioItem audioItem = this.playlist.getItem(position);

                        if (audioItem != null)
                        {   boolean isLiveStream = audioItem.type.isLiveStream();

                            this.pendingItem = audioItem;
                            this.showDialog(3);
                        }
                    }

                    break;
                }

                default:
                {   result = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else
            result = super.onContextItemSelected(item);

        return result;
    }


    /**
     * Inflates the radio controls into their stub, wires the buttons and list, restores dialog and
     * status state, reads the autoplay inputs and then picks the playlist source. If the manager
     * is idle, an expandable playlist is loaded from its saved file, and a plain one is built
     * directly from resources and shown. If the manager is busy, its broadcast will deliver the
     * list, so only the busy indicator is restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {   super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio110967_activity_title);
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);

        if (controlsStub != null)
        {   controlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the ids from their own layout instead of
            // taking a new one from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsStub.inflate();

            if (inflatedView == null)
                controlsStub.setVisibility(View.GONE);
        }

        if (this.playButton == null)
            this.playButton = (ImageButton) this.findViewById(R.id.play);

        if (this.playButton != null)
            this.playButton.setOnClickListener(this);

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);

        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);

        if (this.stopButton == null)
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);

        if (this.stopButton != null)
            this.stopButton.setOnClickListener(this);

        this.playlistView = (RecyclerView) this.findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);

        if (this.accentColor == -1)
            this.accentColor = AppUtils.getAccentColor(this);

        boolean dialogRequired = false;

        if (savedInstanceState != null)
        {   dialogRequired = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = dialogRequired;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A lookup that was in progress also counts as a dialog to bring back, which forces a
            // fresh load below.
            if (this.pendingItem != null)
                dialogRequired = true;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");

            if (this.statusText != null)
                this.setTrackTitle(this.statusText);

            this.showRefresh = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;

        if (intent != null)
        {   this.autoPlayIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        this.shouldAutoPlay = (savedInstanceState == null && !fromNotification);
        boolean autoLoad = !Radio110967_PlaylistManager.isLoadingOrExpanding(this);

        if (autoLoad)
        {   this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio110967_track_types, R.array.Radio110967_track_files);

            if (this.playlistExpandable)
            {   this.refreshNeeded = true;
                // A restored dialog forces max age 0; otherwise one day, 24 * 60 * 60 * 1000 =
                // 86,400,000 ms, which fits in an int before widening to long.
                long maxAge = (this.showingTrackInfo || dialogRequired) ? 0 : 24 * 60 * 60 * 1000;
                this.loadPlaylist(maxAge);
            }
            else
            {   Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio110967/radio_playlist_481928_504518_110967";
                Playlist.PlaylistExpander baseExpander = playlistExpander.withResources(this, R.array.Radio110967_track_files, R.array.Radio110967_track_titles, R.array.Radio110967_track_descriptions, R.array.Radio110967_track_types);
                baseExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                baseExpander.shuffleMode = this.getPlaybackMode();
                baseExpander.repeatMode = Playlist.RepeatMode.OFF;
                baseExpander.ownerClassName = this.getClass().getName();
                this.playlist = baseExpander.build();
                this.refreshPlaylistView();
            }
        }
        else
        {   if (savedInstanceState == null)
            {   this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio110967_track_types, R.array.Radio110967_track_files);
                // After recreation the restored flags are kept; only a fresh start recomputes
                // them.
                this.refreshNeeded = this.playlistExpandable;
            }

            // true while the manager is expanding, in which case the busy indicator is shown.
            boolean savedPlaylist = Radio110967_PlaylistManager.isExpanding(this);

            if (savedPlaylist)
                this.showRefreshItem();
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager manager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();

        if (display != null)
            this.lastRotation = display.getRotation();

        // -1 asks for the theme-derived control color until the toolbar palette supplies one.
        this.applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track-info view filled later by onPrepareDialog; dialog 3 is an
     * indeterminate progress dialog shown while info is fetched. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {   Dialog result;
        AlertDialog.Builder builder = null;

        switch (id)
        {   case 2:  // track info
            {   LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                                                       .setView(this.trackInfoView)
                                                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                                       { @Override
                                                         public void onClick(DialogInterface dialog, int which)
                                                         {
                                                            Radio110967.this.showingTrackInfo = false;
                                                         }
                                                       })
                                                       .setOnCancelListener(new DialogInterface.OnCancelListener()
                                                       { @Override
                                                         public void onCancel(DialogInterface dialog)
                                                         {
                                                            Radio110967.this.showingTrackInfo = false;
                                                         }
                                                       });
                result = builder.create();
                break;
            }

            case 3:  // getting track info
            {   ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog, so the next showDialog(3)
                // builds it fresh; with no running task the cancel changes nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                { @Override
                  public void onCancel(DialogInterface dialog)
                  {   if (Radio110967.this.infoTask != null)
                      {   Radio110967.this.infoTask.cancel(true);
                          Radio110967.this.infoTask = null;
                          Radio110967.this.pendingItem = null;
                          Radio110967.this.removeDialog(3);
                      }
                  }
                });

                result = progressDialog;
                break;
            }

            default:
            {   result = super.onCreateDialog(id);
                break;
            }
        }

        return result;
    }

    /**
     * Share is forced into the toolbar with its icon, or removed when shareVisible is false.
     * Refresh stays only when refreshNeeded and replays a busy indicator requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {   MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (this.shareVisible)
        {   MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {   shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {   shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Without a refresh entry refreshItem is null, so showRefreshItem and hideRefreshItem only
        // touch the flag.
        if (this.refreshNeeded)
        {   this.refreshItem = menu.findItem(R.id.refresh);

            if (this.showRefresh)
                this.showRefreshItem();
        }
        else
        {   this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into the same container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad()
    {   super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }




    /**
     * Cancels an info lookup and forgets the pending item and service reference so no callback
     * works on a dead screen.
     */
    @Override
    protected void onDestroy()
    {   if (this.infoTask != null)
        {   this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles refresh, playback-mode and share items. Entries that do not set result to true,
     * including the two shuffle items, are still passed to the base class afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {   String eventName;
        String eventParams;
        boolean result = false;

        switch (item.getItemId())
        {   case R.id.refresh:
            {   this.savePlaylistPosition();
                this.expandPlaylist();
                eventName = getEventName();
                eventParams = this.getActivityTitleForAnalytics();
                result = true;
                break;
            }

            case R.id.goto_current_track:
            {   Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {   Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {   Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.repeat_mode_all:
            {   if (this.playlist != null)
                {   Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    result = true;
                }
                else
                    result = false;

                break;
            }

            case R.id.repeat_mode_single:
            {   if (this.playlist != null)
                {   Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    result = true;
                }
                else
                    result = false;

                break;
            }

            case R.id.repeat_mode_off:
            {   if (this.playlist != null)
                {   Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    result = true;
                }
                else
                    result = false;

                break;
            }

            // With an active service the text is its now-playing title (unless it reads "no
            // track") plus the current item's link; otherwise the playlist's current item is
            // described by listeningToText. An empty result falls back to the app name.
            case R.id.share:
            {   String message = "";

                if (this.audioService != null && this.audioService.isActive())
                {   String title = this.audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track)))
                        message = this.getString(R.string.listening_to, title);

                    AudioItem audioItem = this.audioService.getCurrentItem();

                    if (audioItem != null)
                        if (audioItem.hasLink())
                            if (message.length() > 0)
                                message += " " + audioItem.uri;
                            else
                                message += audioItem.uri;
                }
                else
                {   if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                    {   AudioItem audioItem = this.playlist.getCurrentItem();
                        message = this.listeningToText(audioItem);
                    }
                }

                if (message.length() == 0)
                    message = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                this.startActivity(sendIntent);
                result = true;
                break;
            }

            case R.id.stop:
            {   if (this.audioService != null)
                {   Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                result = true;
                break;
            }
        }

        if (!result)
        {   if (super.onOptionsItemSelected(item))
                result = true;
            else
                result = false;
        }

        return result;
    }

    /**
     * Saves the list position on every pause so rotation or a later refresh returns to the same
     * rows.
     */
    @Override
    protected void onPause()
    {   super.onPause();
        this.savePlaylistPosition();
        this.wasRetained = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, hiding the heading, divider and text of each
     * empty section. Dialog 3 starts the lookup for pendingItem: a stream-info task for live
     * streams, an asset-info or remote-info task otherwise, and each result is routed into dialog
     * 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {   super.onPrepareDialog(id, dialog);

        if (id == 2)
        {   if (this.showingTrackInfo)
            {   if (this.trackInfoView != null)
                {   TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null)
                    {   String title;

                        // An empty title falls back to the track_has_no_title string rather than
                        // an empty line.
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                            title = this.trackInfoTitle;
                        else
                            title = this.getString(R.string.track_has_no_title);

                        titleText.setText(title);
                    }

                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                    {   if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);

                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);

                        if (artistText != null)
                        {   artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {   if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);

                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);

                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                    {   if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);

                        if (albumText != null)
                        {   albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {   if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);

                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                    {   if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);

                        if (yearText != null)
                        {   yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {   if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);

                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                    {   if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);

                        if (shoutcastText != null)
                        {   shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {   if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);

                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                    {   if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);

                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);

                        if (descriptionText != null)
                        {   descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll restore is posted so it runs after the dialog lays out
                            // its text; scrolling earlier would be clamped to the unlaid content.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                                scrollView.post(new Runnable()
                                { @Override
                                  public void run()
                                  {   scrollView.scrollTo(0, Radio110967.this.trackInfoScrollY);
                                  }
                                });
                        }
                    }
                    else
                    {   if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);

                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);

                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {   final AudioItem item = this.pendingItem;

            if (item != null)
            {   if (item.type.isLiveStream())
                {   if (this.isNewHtml(item.uri))
                    {   this.pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        { @Override
                          public void onTrackInfo(StreamInfo info)
                          {   if (info == StreamInfo.empty())
                                  Radio110967.this.lastBadHtml = item.uri;

                              Radio110967.this.showTrackInfo(item, info);
                          }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        this.infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {item.uri});
                    }
                    else
                        this.showTrackInfo(item, StreamInfo.empty());
                }
                else
                {   this.pendingItem = item;
                    // The callback clears the lookup state, then posts the dialog swap to the
                    // handler; a missing title falls back to the item's own title.
                    TrackInfoTask.Callback listener = new TrackInfoTask.Callback()
                    { @Override
                      public void onTrackInfo(final String title, final String album, final String artist, final String year)
                      {   Radio110967.this.infoTask = null;
                          Radio110967.this.pendingItem = null;

                          if (Radio110967.this.handler != null)
                              Radio110967.this.handler.post(new Runnable()
                              { @Override
                                public void run()
                                {   Radio110967.this.removeDialog(3);
                                    Radio110967.this.trackInfoTitle = (title != null && title.length() > 0 ? title : item.title);
                                    Radio110967.this.trackInfoAlbum = album;
                                    Radio110967.this.trackInfoArtist = artist;
                                    Radio110967.this.trackInfoYear = year;
                                    // Non-live items have no stream statistics, so that section
                                    // stays hidden.
                                    Radio110967.this.trackInfoShoutcast = "";
                                    Radio110967.this.trackInfoDescription = item.description;
                                    Radio110967.this.trackInfoScrollY = 0;
                                    Radio110967.this.showingTrackInfo = true;
                                    Radio110967.this.showDialog(2);
                                }
                              });
                      }
                    };

                    if (item.isAsset())
                    {   AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        this.infoTask = assetInfoTask;

                        try
                        {   String assetPath = item.uri;
                            // Assets live under the playlist folder when it is non-empty; for
                            // example folder "music" and uri "a.mp3" open "music/a.mp3".
                            String albumPath = this.playlist != null ? this.playlist.folder : null;

                            if (albumPath != null && !"".equals(albumPath))
                                assetPath = albumPath + "/" + assetPath;

                            AssetFileDescriptor assetFileDescriptor = this.getAssets().openFd(assetPath);
                            assetInfoTask.execute(new AssetFileDescriptor[] {assetFileDescriptor});
                        }
                        catch (IOException e)
                        {   e.printStackTrace();
                            // If the asset cannot be opened, the lookup state is cleared and the
                            // follow-up is posted to the handler.
                            this.infoTask = null;
                            this.pendingItem = null;

                            if (this.handler != null)
                                this.handler.post(new Radio110967$17(this, item));
                        }
                    }
                    else
                    {   RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        this.infoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] {item.uri});
                    }
                }
            }
            else
            {   if (this.handler != null)
                    this.handler.post(new Runnable()
                    { @Override
                      public void run()
                      {   Toast.makeText(Radio110967.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                          Radio110967.this.removeDialog(3);
                      }
                    });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {   boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Request codes 1 to 3 are the ringtone types issued by setRingtoneWithPermission, and
     * pendingResultCode holds the row. An empty results array (the prompt was interrupted) counts
     * as a denial, and the pending pair is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
    {   switch (requestCode)
        {   case 1:
            {   if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                    this.setRingtone(this.pendingResultCode, RingtoneManager.TYPE_RINGTONE);

                break;
            }

            case 2:
            {   if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                    this.setRingtone(this.pendingResultCode, RingtoneManager.TYPE_NOTIFICATION);

                break;
            }

            case 3:
            {   if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                    this.setRingtone(this.pendingResultCode, RingtoneManager.TYPE_ALARM);

                break;
            }

            default:
            {   super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
            }
        }

        this.pendingRequestCode = -1;
        this.pendingResultCode = -1;
    }

    /**
     * For expandable playlists the ads are refreshed and the manager's last status decides what
     * happens: EXPANDED re-expands, SAVED reloads with a one-day max age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart()
    {   super.onRestart();

        if (this.playlistExpandable)
        {   AdManager.refreshAds();
            PlaylistStatus playlistStatus = Radio110967_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
                this.expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
            {   long maxAge = 24 * 60 * 60 * 1000;
                this.loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {   super.onRestoreInstanceState(savedState);
    }


    @Override
    protected void onResume()
    {   super.onResume();
    }


    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {   this.wasRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Writes every key that onCreate reads back. The scroll offset is read from the live dialog
     * only while it is showing, and the pending item is stored only when non-null.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState)
    {   super.onSaveInstanceState(savedState);

        if (this.pendingItem != null)
            savedState.putParcelable("GettingTrackInfo", this.pendingItem);

        savedState.putString("LastBad7Html", this.lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo && this.trackInfoView != null)
        {   View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {   this.trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedState.putString("TrackInfoYear", this.trackInfoYear);
        savedState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", this.showRefresh);
        savedState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        savedState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service with the START action unless a binding exists or is pending, binds
     * the cache service, and registers the three receivers for their actions. The final
     * updatePlayerUi works with whatever audioService reference remains from an earlier connection
     * and does nothing when it is null.
     */
    @Override
    protected void onStart()
    {   super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.audioBound && !this.audioBinding)
        {   this.audioBinding = true;
            Intent intent = new Intent("com.fenvanix.texasusa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Guarded by the flag so a second onStart before onStop does not bind twice.
        if (!this.cacheBound)
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        if (this.audioReceiver == null)
        {   IntentFilter audioFilter = new IntentFilter("com.fenvanix.texasusa.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.fenvanix.texasusa.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.fenvanix.texasusa.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.fenvanix.texasusa.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();

            if (this.audioReceiver != null)
                this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
        }

        if (this.ringtoneReceiver == null)
        {   IntentFilter playlistFilter = new IntentFilter("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET");
            playlistFilter.addAction("com.fenvanix.texasusa.SetRingtoneService.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();

            if (this.ringtoneReceiver != null)
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, playlistFilter);
        }

        if (this.playlistReceiver == null)
        {   IntentFilter playlistFilter = new IntentFilter("com.fenvanix.texasusa.Radio110967.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fenvanix.texasusa.Radio110967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenvanix.texasusa.Radio110967.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fenvanix.texasusa.Radio110967.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenvanix.texasusa.Radio110967.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();

            if (this.playlistReceiver != null)
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
        }

        this.updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters the receivers, then drops cached views and
     * stops blinking and timer updates so nothing touches the screen while it is stopped.
     */
    @Override
    protected void onStop()
    {   super.onStop();

        if (this.playlistExpandable && !Radio110967_PlaylistManager.isSavingOrExpanding(this))
            this.savePlaylist();

        if (this.cacheSyncTask != null)
        {   this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.audioBound)
        {   this.unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBinding = false;
        }

        if (this.cacheBound)
        {   this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioReceiver != null)
        {   this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null)
        {   this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null)
        {   this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached views are cleared so the next onStart and updatePlayerUi find them again.
        this.titleView = null;
        this.progressBar = null;
        if (this.progressBlinker != null && this.timeView != null)
        {   this.progressBlinker.stop();
            this.timeView.setVisibility(View.VISIBLE);
            this.timeView.removeCallbacks(this.progressUpdater);
        }
        this.hideRefreshItem();
    }

    /**
     * A palette color of -1 means none was found and the controls keep their background;
     * titleColor is passed on, and -1 there selects the theme-derived color.
     */
    @Override
    protected void onToolbarSwatchReady(int paletteColor, int titleColor)
    {   if (paletteColor != -1)
        {   this.swatchColor = paletteColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);

            if (layout != null)
                layout.setBackgroundColor(this.swatchColor);
        }

        this.applyToolbarColors(titleColor);
    }


    @Override
    protected void onUserLeaveHint()
    {
    }


    /**
     * Supplies audio_main as the screen layout; onCreate expects it to contain the recycler, the
     * music_controls stub and the contentAdLayout container.
     */
    @Override
    protected void setContentView()
    {   this.setContentView(R.layout.audio_main);
    }

}
