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

public class Radio110938 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this screen shares one helper; isParentReachable asks it
	 * whether a parent screen can be reached for the "material" style.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
	
	private int toolbarColor;
	/**
	 * -1 means the accent color has not been resolved yet; onCreate fills it from AppUtils only
	 * while it is still -1, and the share fallback passes it to AppUtils.getAppName.
	 */
	int accentColor = -1;
	
    /**
     * Request code of a ringtone, notification or alarm request waiting for a permission answer
     * (1, 2 or 3, matching the context menu groups), or -1 when nothing is pending;
     * onActivityResult, onRequestPermissionsResult and both confirm dialogs reset it to -1.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position that the pending permission request applies to, or -1; it travels with
     * permissionRequestCode and is reset together with it.
     */
    private int pendingPosition = -1;
    
    /**
     * Replaced in onStart by the value read from PodcastPreferences each time the screen becomes
     * visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop, which unbinds only while
     * this is set.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind to the audio service is requested, so onStart does not issue a second bind
     * while the first connection is still on its way; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound;

    /**
     * Foreground color for the control icons and texts; applyThemeColor replaces this starting
     * value when it receives an explicit color or finds a toolbar theme.
     */
    private int themeColor = -536870913;
    private int secondaryThemeColor = -536870913;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Started on every cache service connection and cancelled in onStop, so at most one sync
     * started by this screen is kept referenced.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of track info dialog 2, inflated in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description in dialog 2; saved only while the dialog shows, restored
     * through a posted scrollTo, and reset to 0 for each newly fetched item.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the contents of dialog 2; they go through the instance state
     * bundle so the dialog can be refilled after the activity is recreated, and an empty or null
     * value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details dialog 3 is fetching; a non-null value is saved in the bundle, and
     * onCreate then treats the info dialog as active, which forces a playlist load with max age 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Running details task, kept so that cancelling dialog 3 or destroying the activity can cancel
     * it; showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Stream address that isNewHtml compares against; a live stream whose address equals it gets
     * empty details without a request. Declared volatile, so a write from any thread is visible to
     * the UI thread that reads it.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the track resources need expanding; then the
     * playlist comes through the playlist manager service, is saved in onStop and checked again in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification; cleared once
     * the first of onServiceConnected and refreshPlaylistView has both a playlist and the service.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Refresh entry of the options menu, or null while the menu is not created or the entry was
     * removed; showRefreshProgress and hideRefreshProgress expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a progress request made before the refresh entry existed, so onCreateOptionsMenu
     * can replay it; it is kept in the instance state bundle.
     */
    private boolean showRefreshProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it is set only when the
     * playlist is expandable.
     */
    private boolean refreshActionReady;
    
    /**
     * True while dialog 2 should show details; onPrepareDialog leaves dialog 2 untouched when it
     * is false, and the OK button and cancelling clear it.
     */
    boolean showingTrackInfo;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string when playback stops.
     */
    private String statusText;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private Playlist playlist;
    /**
     * Only cleared, when the cache service disconnects.
     */
    private CacheServiceHolder playlistSaver;
    
    /**
     * Looked up only when a Stopped broadcast arrives and cleared in onStop, so most progress
     * updates go through the time label alone.
     */
    private SeekBar seekBar;

    private TextView timeCurrentView;
    /**
     * Cached title view; playTrack and onStop clear it, and updatePlaybackUi sets the now-playing
     * title only while it is null, so clearing it makes the next update refresh the title.
     */
    private TextView trackTitleView;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * One toast reused by showToast, so a new message replaces the text of the one already
     * showing.
     */
    private Toast toast = null;

    /**
     * These three flags gate the ringtone, notification and alarm entries of the context menu and
     * their handlers; with false the entries are not added and a selection with those groups does
     * nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * shareAllowed gates the share entry of the context menu and its handler; shareVisible decides
     * whether the options menu keeps its share action.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Next visibility the blinking time label takes; each tick of the blinker shows or hides the
     * label and flips this flag.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so posted runnables run on the UI thread
     * where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh launch;
     * -1 means none, and a valid index takes precedence over a plain autoPlayPending start at
     * track 0.
     */
    private int autoPlayTrack = -1;

    /**
     * Resolves the pending auto-play and pairs the local playlist with the service's playlist once
     * the audio service binds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder; its reference may yield null, which is
            // why the steps below check audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshes controls first so a track already playing in the service is shown at once.
            updatePlaybackUi();

            // A service that is paused on this playlist starts the elapsed-time blink as soon as
            // the screen connects.
            if( audioService != null &&
                    isPlaylistPlaying() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
                if( blinker != null ) {
                    blinker.start();
                }
            }

            // When the service already holds a non-empty playlist that matches the local one, the
            // service's instance is adopted so both sides share one object with its current index
            // and state; a non-empty non-matching playlist is left alone, and an empty or missing
            // one is replaced by the local list.
            if( playlist != null && audioService != null ) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                if( servicePlaylist != null && servicePlaylist.size() != 0 ) {
                    if( playlist.matches(servicePlaylist) ) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if( adapter != null ) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet, so the local one becomes the service's list
                    // without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto-play may start only when nothing is playing, or when the service is paused
                // on a different playlist; a track playing anywhere, or paused in this playlist,
                // is never interrupted.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit track request wins over the plain start; both requests are cleared
                // whether or not playback started, so auto-play is tried only once, and the return
                // skips the start at track 0.
                if( autoPlayTrack >= 0 ) {
                    if( canAutoPlay ) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                // Plain auto-play starts at the first track, index 0.
                if( autoPlayPending ) {
                    if( canAutoPlay ) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connects the cache service, loads this screen's cache file and starts a sync of cache states
     * against the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The cache is selected and loaded before CacheSyncTask starts, so the task reads this
            // screen's entries.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadCache("Radio110938_cache.dat");
            // The task receives the activity directly, because its background work reads the
            // playlist and both services from it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio110938.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The saver is tied to the cache connection, so it is dropped when that connection
            // ends.
            playlistSaver = null;
        }
    };

    // Makes the elapsed time blink while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // blinkVisible starts false, so the first tick hides the label, the second shows it,
            // and so on; no tick runs while the label view is missing.
            if( timeCurrentView != null ) {
                timeCurrentView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows the playback position and posts itself again every 1000 ms while the service is
     * playing; the chain ends after the first run that finds playback not playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Nothing is shown or scheduled while the service is unbound.
            if( audioService != null ) {
               	// With a seek bar present the bar and the label are both updated and the bar
               	// schedules the next run; otherwise only the label is updated and the label
               	// schedules it.
               	if( seekBar != null ) {
                    final int currentTime = audioService.getPosition();

                    // A position of -1 means the service has no position, and the label then shows
                    // "0:00".
                    if( currentTime != -1 ) {
                     	seekBar.setProgress(currentTime);
                       	setTimeText(TimeFormatter.format(currentTime));
                   	} else {
                     	seekBar.setProgress(currentTime);
                       	setTimeText("0:00");
                    }

                   	if( audioService.isPlaying() ) {
                   		seekBar.postDelayed(progressUpdater, 1000);
                   	}
                   	return;
                }

                // Path without a seek bar; TimeFormatter.format turns the millisecond position
                // into the label text.
                final int currentTime = audioService.getPosition();

                if( currentTime != -1 ) {
                    setTimeText(TimeFormatter.format(currentTime));
                } else {
                    setTimeText("0:00");
                }

                if( audioService.isPlaying() ) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
        if( position < 0 ) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is reloaded into contentAdLayout after the base class has handled the
        // delayed load.
        AdManager.loadContentAd(
                this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id encodes its action and its item id carries the playlist position,
        // which onContextItemSelected reads back; an invalid position adds no entries at all.
        if( playlist != null && playlist.isValidIndex(position) ) {
            final AudioItem item = playlist.getItem(position); 
            if( item != null ) {
                menu.setHeaderTitle(item.title);
                // Group 6 is the track info entry, offered only when the item exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires the device to report telephony through
            // hasTelephony.
            if( ringtoneAllowed && hasTelephony() ) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if( notificationAllowed ) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if( alarmAllowed ) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if( shareAllowed ) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // The four download-related entries, groups 11, 12, 13 and 19, appear only for
            // downloadable items that are not live streams.
            if( item != null && item.isDownloadable() && !item.type.isLiveStream() ) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio110938_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
        // Delegates to the shared NavigationHelper with the "material" style name.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsFor uses for the system write-settings
        // screen; on return the pending ringtone request moves on to the storage permission step
        // if write access was granted, and is dropped otherwise.
        if( requestCode == 50 ) {
            if( canWriteSettings() ) {
                if( permissionRequestCode != -1 && pendingPosition != -1 ) {
                    setRingtoneWithPermission(permissionRequestCode, pendingPosition);
                }
            } else {
                permissionRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }
    
    /**
     * Handles the control buttons: play, pause and stop go to the audio service; previous and next
     * go to the service only when it holds this playlist, otherwise they just move the local
     * current index and redraw the list; shuffle toggles between SEQUENTIAL and SHUFFLE; repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
    	if( view != null ) {
    		final int id = view.getId();
    		
    		// Play hands the local playlist to the service and starts its play action at the
    		// playlist's current index, or at 0 when there is no playlist; nothing happens while
    		// the service is unbound.
    		if( id == R.id.play ) {
    	    	if( audioService != null ) {
    	    		audioService.setPlaylist(playlist);
    	    		audioService.playerType = 3;
    	    		
    	    		final Intent intent = new Intent(
    	    		        audioService.getPlayAction(),
    	    		        null,
    	    		        this,
    	    				audioService.getClass());

    	    		intent.putExtra(
    	    		        "com.fenvanix.texasusa.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
    	    		intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);

    	    		startService(intent);

    	    		getEventName();
    	    		getActivityTitleForAnalytics();
    	    	}
    		} else if( id == R.id.pause ) {
    	    	if( audioService != null ) {
    	    		startService(new Intent(
    	    		        audioService.getPauseAction(),
    	    		        null,
    	    		        this,
    	    				audioService.getClass()));
    	    	}
    		} else if( id == R.id.stop ) {
    	    	if( audioService != null ) {
    	    		startService(new Intent(
    	    		        audioService.getStopAction(),
    	    		        null,
    	    		        this,
    	    				audioService.getClass()));
    	    	}
    		} else if( id == R.id.prev ) {
    			// isPlaylistPlaying is true only with a bound service holding this playlist, so
    			// audioService is non-null inside this branch.
    			if( isPlaylistPlaying() ) {
    	    		startService(new Intent(
    	    		        audioService.getPreviousAction(),
    	    		        null,
    	    		        this,
    	    				audioService.getClass()));
    			} else if( playlist != null ) {
    				// Without the service on this playlist only the local selection moves, and
    				// notifyDataSetChanged redraws the highlighted row.
    				playlist.previous();
    				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
    				if( adapter != null ) {
    					adapter.notifyDataSetChanged();
    				}
    			} else {
    				Toast.makeText(
    				        this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
    			}
    		} else if( id == R.id.next ) {
    			if( isPlaylistPlaying() ) {
    	    		startService(new Intent(
    	    		        audioService.getNextAction(),
    	    		        null,
    	    		        this,
    	    				audioService.getClass()));
    			} else if( playlist != null ) {
    				playlist.next(Playlist.AdvanceReason.MANUAL);
    				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
    				if( adapter != null ) {
    					adapter.notifyDataSetChanged();
    				}
    			} else {
    				Toast.makeText(
    				        this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
    			}
    		} else if( id == R.id.indicator_shuffle ) {
    			// Any mode other than SEQUENTIAL counts as on, so a tap always switches to
    			// SEQUENTIAL unless the mode is already SEQUENTIAL.
    			if( getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
    				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    			} else {
    				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    			}
    		} else if( id == R.id.indicator_repeat ) {
    			// A missing playlist counts as OFF, so the first tap then sets ONE_TRACK.
    			switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in onCreateItemContextMenu; -1 marks an entry
        // that is not one of these and goes to the base class.
        final int position = item.getItemId();
        if( position == -1 ) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();

        // Track info only records the item and shows progress dialog 3; onPrepareDialog for dialog
        // 3 starts the actual fetch.
        if( groupId == 6 ) { // Track info
            if( playlist != null ) {
                final AudioItem audioItem = playlist.getItem(position);
                if( audioItem != null ) {
                    audioItem.type.isLiveStream();
                    pendingTrackItem = audioItem;

                    // Show "Getting track info..." dialog
                    showDialog(3);
                }
            }

            return true;
        }

        // Filled by the share, download, cache and delete branches; the share branch starts it
        // only when it was built.
        Intent intent = null;

        // Groups 1 to 3 share one flow: with system write access they go straight to the storage
        // permission step, otherwise the request code and position are remembered and the user is
        // asked to grant write access first.
        switch( groupId ) {
            case 1: // Ringtone
                if( ringtoneAllowed ) {
                    if( canWriteSettings() ) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsFor(1, position);
                    }
                }

                return true;

            case 2: // Notification sound
                if( notificationAllowed ) {
                    if( canWriteSettings() ) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsFor(2, position);
                    }
                }

                return true;

            case 3: // Alarm sound
                if( alarmAllowed ) {
                    if( canWriteSettings() ) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsFor(3, position);
                    }
                }

                return true;

            case 4: // Share
                if( shareAllowed ) {
                    if( playlist != null ) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if( audioItem != null ) {
                            // The share text comes from describeNowPlaying; the app-name text is
                            // used only when that result is empty.
                            String shareText = describeNowPlaying(audioItem);
                            if( shareText.length() == 0 ) {
                                shareText = getString(
                                        R.string.listening_to,
                                        AppUtils.getAppName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if( intent != null ) {
                        startActivity(intent);
                    }
                }

                return true;

            case 11: // Download
                // The download branch queues a download that starts playback when done: it builds
                // a PendingIntent to the audio service that plays this position in this playlist,
                // then either calls the bound cache service or starts it with a DOWNLOAD intent
                // carrying that PendingIntent.
                if( playlist != null ) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the play intent and the nested load intent are distinct
                        // PendingIntents rather than one replacing the other.
                        final int playRequestCode = RequestCodes.next();
                        final String title = audioItem.title;

                        // The play intent carries the playlist id, the manager prefix, the title
                        // when non-empty, and a nested PendingIntent that asks the playlist
                        // manager to load the playlist file.
                        final Intent playIntent = new Intent(
                                "com.fenvanix.texasusa.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                        if( playlist != null ) {
                            playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra(
                                "com.fenvanix.texasusa.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio110938_PlaylistManager.getPrefix());
                        if( title != null && !title.isEmpty() ) {
                            playIntent.putExtra("com.fenvanix.texasusa.extra.TITLE", title);
                        }

                        final Intent loadIntent = Radio110938_PlaylistManager.createLoadIntent(
                                this, "Radio110938_playlist.json");
                        playIntent.putExtra(
                                "com.fenvanix.texasusa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        final PendingIntent pendingIntent =
                                PendingIntent.getService(this, playRequestCode, playIntent, 0);

                        // A null PendingIntent is reported with a toast and nothing is downloaded.
                        if( pendingIntent == null ) {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // The bound cache service is called directly; its second and third
                        // arguments differ from the cache-only branch, which enqueues without a
                        // play intent.
                        if( audioCacheService != null ) {
                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {
                            intent = new Intent(
                                    "com.fenvanix.texasusa.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", true);
                            intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }

                        // This break, unlike the other download paths, falls through to the code
                        // after the switch before returning true.
                        break;
                    }
                }

                return true;

            case 12: // Cache
                if( playlist != null ) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
                        if( audioCacheService != null ) {
                            // Caches without starting playback; the DOWNLOAD intent fallback sets
                            // AUTOPLAY to false for the same reason.
                            audioCacheService.enqueueDownload(audioItem.uri);
                        } else {
                            // Cache the item via the service (this will start the service
                            // if it's not already started).
                            intent = new Intent(
                                    "com.fenvanix.texasusa.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                return true;

            case 13: // Uncache
                // Cancelling needs the bound cache service; without it the selection is ignored.
                if( playlist != null && audioCacheService != null ) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if( audioItem != null ) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                return true;

            case 14: // Play
            case 15: // Play (download hidden)
            	// Groups 14 and 15 both start the selected track and then continue after the
            	// switch.
            	playTrack(position);
                break;

            case 16: // Pause
                // Pause and stop act only when the service holds this playlist and the selected
                // row is its current track, so a row other than the playing one cannot pause or
                // stop playback.
                if( audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position) ) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

            		intent = new Intent(
            		        audioService.getPauseAction(),
            		        null,
            		        this,
            				audioService.getClass());
            		startService(intent);
                }

                return true;

            case 17: // Stop
                if( audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position) ) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

            		intent = new Intent(
            		        audioService.getStopAction(),
            		        null,
            		        this,
            				audioService.getClass());
            		startService(intent);
                }

                return true;

            case 18: // Clear progress
            	boolean progressCleared = false;
                // Clearing progress needs both the service and a playlist; for the current track
                // the service position is reset too, for any other track only the stored progress
                // in the cache service is set to 0.
                if( audioService != null && playlist != null ) {
                	if( playlist.matches(audioService.getPlaylist()) &&
                	        playlist.isCurrentIndex(position) ) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if( audioCacheService != null ) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        progressCleared = true;
	                } else if( audioCacheService != null ) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        progressCleared = true;
                    }

                    // The list is redrawn only when progress was actually cleared, so that rows
                    // showing progress update.
                    if( progressCleared ) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;

            case 19: // Clear cache
                if( playlist != null ) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if( audioItem != null ) {
                        // Deletes the cached file, directly through the bound cache service or
                        // else through a DELETE intent that starts it.
                        if( audioCacheService != null ) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            // Delete the item via the service (this will start the service
                            // if it's not already started).
                            intent = new Intent(
                                    "com.fenvanix.texasusa.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }

                return true;

            // Any group not listed here is passed to the base class.
            default:
                return super.onContextItemSelected(item);
        }

        // Reached only through a break: the download-and-play path and groups 14 and 15; all other
        // handled groups return earlier.
        getEventName();
        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Builds the screen: inflates the controls, wires buttons and the list, restores saved dialog
     * and menu state, decides auto-play, and gets the playlist either directly from resource
     * arrays or through the playlist manager service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio110938_activity_title);

        // The controls layout is inflated into the stub; an inflated id of -1 (View.NO_ID) keeps
        // the id given by the controls layout itself, and the stub is hidden if nothing was
        // inflated.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if( stub != null ) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            final View inflatedView = stub.inflate();
            if( inflatedView == null ) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already known and gets a click listener only if the
        // layout contains it.
        if( playButton == null ) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if( playButton != null ) {
            playButton.setOnClickListener(this);
        }

        if( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }

        if( stopButton == null ) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if( stopButton != null ) {
            stopButton.setOnClickListener(this);
        }

        // The list view is required here; every later step that touches recyclerView assumes it
        // exists.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // accentColor starts at -1, so the first onCreate always resolves it.
        if( accentColor == -1 ) {
            accentColor = AppUtils.getAccentColor(this);
        }

        boolean showingInfo = false;
        // The restored values must use the same keys as onSaveInstanceState; showingInfo becomes
        // true when the info dialog was showing or a fetch was still pending.
        if( savedInstanceState != null ) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if( pendingTrackItem != null ) {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // A missing offset restores as 0, the top of the description.
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also writes it into statusText and the
            // title view if present.
            if( statusText != null ) {
                setTrackTitle(statusText);
            }

            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionReady = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play is considered only for a fresh launch, so recreation after rotation never
        // restarts playback.
        boolean autoPlay = savedInstanceState == null;

        final Intent intent = getIntent();
        boolean fromNotification = false;

        if( intent != null ) {
            // The explicit track extra is likewise read only on a fresh launch; -1 means none.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A launch from a notification never auto-plays, even when fresh.
        autoPlayPending = autoPlay && !fromNotification;

        // When the manager is not already loading, the playlist is either requested from it
        // (expandable tracks) or built here at once; when it is loading, its broadcast will
        // deliver the playlist later.
        if( !Radio110938_PlaylistManager.isLoading(this) ) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio110938_track_types,
                    R.array.Radio110938_track_files);

            if( playlistExpandable ) {
                refreshActionReady = true;

                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; while the track info dialog was
                // showing or being fetched, 0 is passed instead.
                long maxAgeMillis =
                        showingTrackInfo || showingInfo ? 0 : 1000 * 60 * 60 * 24; // 1 day

                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable tracks are built synchronously from the four resource arrays and
                // shown immediately, with the stored shuffle mode and repeat OFF.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio110938/radio_playlist_481928_504518_110938";

                final Playlist.PlaylistExpander withTracks = expander.withResources(
                        this,
                        R.array.Radio110938_track_files,
                        R.array.Radio110938_track_titles,
                        R.array.Radio110938_track_descriptions,
                        R.array.Radio110938_track_types);
                withTracks.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                withTracks.shuffleMode = getPlaybackMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.ownerClassName = getClass().getName();

                // refreshPlaylistView right after the build also resolves auto-play if the service
                // is already bound.
                playlist = withTracks.build();

                refreshPlaylistView();
            }
        } else {
            // Only a fresh launch recomputes these flags; after recreation the saved values are
            // kept.
            if( savedInstanceState == null ) {
                refreshActionReady = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio110938_track_types, R.array.Radio110938_track_files);
            }

            // While the manager is expanding, progress is requested; showRefreshProgress defers it
            // until the menu exists.
            if( Radio110938_PlaylistManager.isExpanding(this) ) {
                showRefreshProgress();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC); // Use the music stream

        AdManager.loadContentAd(
                this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation is recorded when the default display is available.
        Display display = ((WindowManager)getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if( display != null ) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to derive the color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Builds dialog 2, which shows track details, and dialog 3, the progress dialog shown while
     * they are fetched; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch( id ) {
        case 2:
            // The inflated view is kept so onPrepareDialog can fill it each time the dialog is
            // shown.
            trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);

            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(
                                DialogInterface dialog,
                                int which) {
                            // Closing the dialog by OK or by cancelling clears the flag, so it is
                            // not saved and the dialog is not refilled after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                .create();
        // The progress dialog is indeterminate, since the fetch reports no progress.
        case 3:
            final ProgressDialog progress = new ProgressDialog(this);

            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling stops the running fetch and removes the dialog, so the next showDialog(3)
            // builds a new one and onPrepareDialog starts a new fetch; with no task running the
            // cancel does nothing here.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(
                        DialogInterface dialog) {
                    if( infoTask != null ) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });

            return progress;
        default:
            return super.onCreateDialog(id);
        }
    }

	/**
	 * Inflates the options menu, keeps share as a toolbar action when visible, and keeps the
	 * refresh entry only when the playlist is expandable.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shareVisible is false the share entry is removed from the menu.
        if( shareVisible ) {
            MenuItem item = menu.findItem(R.id.share);
            if( item != null ) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if( item != null ) {
                    item.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is captured so later progress requests can expand it, and a progress
        // request made before the menu existed is replayed here.
        if( refreshActionReady ) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if( showRefreshProgress ) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

	    return super.onCreateOptionsMenu(inflater, menu, false);
	}

    /**
     * Cancels a running details fetch and drops the service reference before the base class
     * finishes destruction.
     */
    @Override
    protected void onDestroy() {
        if( infoTask != null ) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

	/**
	 * Handles options menu entries; any entry left with wasHandled false goes to the base class,
	 * and the result is true when either side handled it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean wasHandled = true;

		switch( item.getItemId() ) {
		case R.id.goto_current_track:
			Toast.makeText(
			        this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();

			break;
        // The list position is saved before the playlist is expanded again.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            break;

        case R.id.repeat_mode_all:
			if( playlist != null ) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				wasHandled = false;
			}

			break;
			
		case R.id.repeat_mode_off:
			if( playlist != null ) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				wasHandled = false;
			}
			
			break;
			
		case R.id.repeat_mode_single:
			if( playlist != null ) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				wasHandled = false;
			}
			
			break;
            
            case R.id.share:
                String shareText = "";
                // While the service is active its now-playing text and, for a linked item, the
                // item address form the share text; otherwise the local current item is described.
                if( audioService != null && audioService.isActive() ) {
                    final String title = audioService.getNowPlayingText();
                    if( title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)) ) {
                        shareText = getString(
                                R.string.listening_to, title);
                    }

                    // Example: now-playing text "X" and a linked item at address "U" give the
                    // listening_to text for "X", a space, then "U".
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if( currentItem != null && currentItem.hasLink() ) {
                        if( shareText.length() > 0 ) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if( playlist != null &&
                        playlist.getCurrentIndex() != -1 ) {
                    // Used when the service is not active but the local playlist has a current
                    // track.
                    shareText = describeNowPlaying(playlist.getCurrentItem());
                }

                // When no text was built, the app name filled into the listening_to string is
                // shared instead.
                if( shareText.length() == 0 ) {
                    shareText = getString(
                            R.string.listening_to,
                            AppUtils.getAppName(this, accentColor));
                }

                // ACTION_SEND with plain text lets the user pick any app that accepts shared text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			wasHandled = false;

			break;
			
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			wasHandled = false;

			break;

            case R.id.stop:
                if( audioService != null ) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;

		default:
			wasHandled = false;
			break;
		}

		if( !wasHandled ) {
			if( !super.onOptionsItemSelected(item) ) {
				return false;
			}
		}
		
		return true;
	}

    /**
     * Saves the list position and playback details on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // configChanging is cleared after the save, ending the window opened by
        // onRetainCustomNonConfigurationInstance.
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Fills dialog 2 from the stored track fields, or for dialog 3 starts the details fetch that
     * suits the pending item; this runs each time the dialog is shown, including after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch( id ) {
        case 2:
            // Without the flag or an inflated view the dialog keeps its previous contents.
            if( !showingTrackInfo || trackInfoView == null ) {
                return;
            }

            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if( textView != null ) {
                // A null or empty title shows the track_has_no_title text instead.
                textView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title) );
            }

            // Artist, album, year, stream status and description each follow one pattern: heading,
            // divider and text are shown when the value is non-empty and all three are hidden
            // otherwise.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

            if( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                if( heading != null ) {
                    heading.setVisibility(View.VISIBLE);
                }

                if( line != null ) {
                    line.setVisibility(View.VISIBLE);
                }

                if( artistText != null ) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if( heading != null ) {
                    heading.setVisibility(View.GONE);
                }

                if( line != null ) {
                    line.setVisibility(View.GONE);
                }

                if( artistText != null ) {
                    artistText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

            if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                if( heading != null ) {
                    heading.setVisibility(View.VISIBLE);
                }

                if( line != null ) {
                    line.setVisibility(View.VISIBLE);
                }

                if( albumText != null ) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if( heading != null ) {
                    heading.setVisibility(View.GONE);
                }

                if( line != null ) {
                    line.setVisibility(View.GONE);
                }

                if( albumText != null ) {
                    albumText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

            if( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                if( heading != null ) {
                    heading.setVisibility(View.VISIBLE);
                }

                if( line != null ) {
                    line.setVisibility(View.VISIBLE);
                }

                if( yearText != null ) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if( heading != null ) {
                    heading.setVisibility(View.GONE);
                }

                if( line != null ) {
                    line.setVisibility(View.GONE);
                }

                if( yearText != null ) {
                    yearText.setVisibility(View.GONE);
                }
            }

            // This section shows the stream status text that showTrackInfo builds from stream
            // data; for other items it is empty and stays hidden.
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView)trackInfoView.findViewById(
                    R.id.shoutcast_text);

            if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                if( heading != null ) {
                    heading.setVisibility(View.VISIBLE);
                }

                if( line != null ) {
                    line.setVisibility(View.VISIBLE);
                }

                if( shoutcastText != null ) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if( heading != null ) {
                    heading.setVisibility(View.GONE);
                }

                if( line != null ) {
                    line.setVisibility(View.GONE);
                }

                if( shoutcastText != null ) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);

            if( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                if( heading != null ) {
                    heading.setVisibility(View.VISIBLE);
                }

                if( line != null ) {
                    line.setVisibility(View.VISIBLE);
                }

                if( textView != null ) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The saved scroll offset is applied in a posted runnable, so it runs after
                    // the new text has been laid out.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
                            R.id.scrollview);
                    if( scrollView != null ) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if( heading != null ) {
                    heading.setVisibility(View.GONE);
                }

                if( line != null ) {
                    line.setVisibility(View.GONE);
                }

                if( textView != null ) {
                    textView.setVisibility(View.GONE);
                }
            }

            break;
        // Dialog 3 starts the fetch: live streams use StreamInfoTask unless their address matches
        // lastBadHtml, assets use AssetInfoTask on a descriptor, and any other item uses
        // RemoteInfoTask.
        case 3:
            final AudioItem item = pendingTrackItem;

            if( item != null ) {
                // A live stream at the address stored in lastBadHtml gets empty details at once,
                // without a request.
                if( item.type.isLiveStream() ) {
                    if( isNewHtml(item.uri) ) {
                        pendingTrackItem = item;

                        TrackInfoResultListener listener =
                                new TrackInfoResultListener(this, item);

                        // The task is kept in infoTask so cancelling dialog 3 or onDestroy can
                        // cancel it; its listener receives the result.
                        final StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;

                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;

                    TrackInfoLoadedCallback listener =
                            new TrackInfoLoadedCallback(this, item);

                    // Asset paths are relative to the playlist folder when that folder is
                    // non-empty; example: folder "music" and address "a.mp3" open "music/a.mp3".
                    if( item.isAsset() ) {
                        final AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;

                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            if( folder != null &&
                                    !"".equals(folder) ) {
                                filename = folder + "/" + filename;
                            }

                            // openFd throws IOException when the asset cannot be opened, which
                            // leads to the catch below.
                            final AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // On failure the fetch state is cleared and empty details are shown
                            // through the handler instead of an error.
                            infoTask = null;
                            pendingTrackItem = null;

                            if( handler != null ) {
                                handler.post(new ShowEmptyTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        final RemoteInfoTask task = new RemoteInfoTask(listener);
                        infoTask = task;

                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No pending item means nothing can be fetched, so an error runnable is posted
                // instead.
                if( handler != null ) {
                    handler.post(new ShowTrackInfoErrorRunnable(this));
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
     * Request codes 1, 2 and 3 are the ones setRingtoneWithPermission passes to
     * requestPermissions; a grant sets the item at pendingPosition as ringtone, notification or
     * alarm sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch( requestCode ) {
            case 1:
                // An empty result array, as when the request was interrupted, counts as denied.
                if( grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED ) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if( grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED ) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if( grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED ) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, including codes handled by the base
        // class.
        permissionRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Coming back to an expandable playlist refreshes ads and checks the manager status: an
     * EXPANDED playlist is expanded again, a SAVED one is reloaded if the file is at most one day
     * old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if( playlistExpandable ) {
            AdManager.refreshAds();

            PlaylistStatus status = Radio110938_PlaylistManager.readStatus(this);
            if( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if( status == PlaylistStatus.SAVED ) {
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                loadPlaylist(1000 * 60 * 60 * 24); // 1 day
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is in progress; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state, the track fields, the menu flags and the title under the keys
     * that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // The pending item is stored only while a fetch is running, so onCreate sees a null item
        // otherwise.
        if( pendingTrackItem != null ) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the dialog shows;
        // otherwise no offset is stored and onCreate restores 0.
        if( showingTrackInfo && trackInfoView != null ) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        bundle.putBoolean("NeedRefreshAction", refreshActionReady);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services, registers the three local receivers not yet registered,
     * and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding prevents a second bind while an earlier one has not connected yet.
        if( !serviceBound && !serviceBinding ) {
            serviceBinding = true;

	        // The bind intent carries the service's START action and a player type extra.
	        final Intent intent = new Intent(
	                "com.fenvanix.texasusa.audio.action.START",
	                null,
	                this,
	                AudioService.class);

	        intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);

	        bindService(
                    intent,
                    serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The cache service binds with a plain explicit intent; its connection callback starts the
        // cache sync.
        if( !cacheBound ) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // A null receiver field means not registered; onStop unregisters and clears each one, so
        // every start registers them again exactly once.
        if( audioServiceReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.fenvanix.texasusa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if( audioServiceReceiver != null ) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }

        // Listens for the ringtone service's success and error broadcasts.
        if( setRingtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.texasusa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if( setRingtoneReceiver != null ) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver, filter);
            }
        }

        // Receives the playlist manager's loaded, not-loaded, saved, expanded and error broadcasts
        // for this screen's playlist.
        if( playlistManagerReceiver == null ) {
            IntentFilter filter =
                    new IntentFilter("com.fenvanix.texasusa.Radio110938.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.texasusa.Radio110938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.texasusa.Radio110938.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.texasusa.Radio110938.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.texasusa.Radio110938.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if( playlistManagerReceiver != null ) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, filter);
            }
        }

        // Shows the current service state on return to the screen when the service reference is
        // still held.
        updatePlaybackUi();
    }

    /**
     * Saves the playlist, stops the cache sync, unbinds both services, unregisters all receivers
     * and stops the time label animations, so nothing from this screen stays attached while it is
     * invisible.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The expandable playlist is saved only when the manager is not already saving it.
        if( playlistExpandable && !Radio110938_PlaylistManager.isSaving(this) ) {
            savePlaylistFile();
        }

        // Cancelling the sync keeps it from continuing with this activity's playlist and services
        // after unbinding.
        if( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both binding flags are cleared so the next onStart binds again.
        if( serviceBound ) {
        	unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if( cacheBound ) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Receivers are unregistered and their fields cleared, which lets onStart register fresh
        // ones.
        if( audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if( setRingtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if( playlistManagerReceiver != null ) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached title view and seek bar forces fresh lookups later, and
        // updatePlaybackUi then refreshes the title.
        trackTitleView = null;
        seekBar = null;

        // The blink is stopped, the label left visible and the progress chain cancelled; all three
        // need the label view.
        if( blinker != null && timeCurrentView != null ) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // Collapsing the refresh view also clears showRefreshProgress, so a pending progress
        // request is not replayed later.
        hideRefreshProgress();
    }

    /**
     * A swatch of -1 means none was found and the controls keep their background; the text color
     * is applied either way, with -1 falling back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if( swatch != -1 ) {
            toolbarColor = swatch;

            final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if( controls != null ) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the playlist manager service to expand this screen's track resources and save the
     * result; the manager reports back through a PLAYLIST_EXPANDED or ERROR broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.fenvanix.texasusa.Radio110938.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Radio110938_PlaylistManager.class);

        // The expander sets path, load mode, shuffle and repeat mode and owner, but no track
        // arrays; the track arrays travel separately as extras.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio110938/radio_playlist_481928_504518_110938";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // This built playlist is handed to the manager through setLastPlaylist before the service
        // starts.
        Radio110938_PlaylistManager.setLastPlaylist(expander.build());

        intent.putExtra(
                "com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio110938_track_files);
        intent.putExtra(
                "com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio110938_track_titles);
        intent.putExtra(
                "com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio110938_track_descriptions);
        intent.putExtra(
                "com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio110938_track_types);

        intent.putExtra(
                "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME",
                "Radio110938_playlist.json");
        // Asks the manager to write the expanded playlist to the file right after expanding.
        intent.putExtra(
                "com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        // Progress shows in the refresh entry until the expanded or expanding-error broadcast
        // arrives.
        showRefreshProgress();
    }

    /**
     * Applies the control foreground color: -1 means derive it from the toolbar theme, any other
     * value is used as given; the secondary color is then derived from the theme and the chosen
     * color.
     */
    private void applyThemeColor(int themeColor) {
        if( themeColor == -1 ) {
            final int toolbarTheme =
                    ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // Without a toolbar theme, a -1 request leaves the previous color in place.
            if( toolbarTheme != 0 ) {
                themeColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveColor(this, toolbarTheme));

                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }

        // The secondary color defaults to the main color when no toolbar theme is found.
        secondaryThemeColor = this.themeColor;

        final int toolbarTheme =
                ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if( toolbarTheme != 0 ) {
            secondaryThemeColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.resolveColor(this, toolbarTheme), this.themeColor);
        }

        // SRC_IN keeps each icon's shape and alpha and replaces its color with the theme color.
        final ImageView play = (ImageView)findViewById(R.id.play);
        if( play != null ) {
            play.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView)findViewById(R.id.pause);
        if( pause != null ) {
            pause.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if( trackTitle != null ) {
            trackTitle.setTextColor(this.themeColor);
        }

        final TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if( timeCurrent != null ) {
            timeCurrent.setTextColor(this.themeColor);
        }

        final ImageView stop = (ImageView)findViewById(R.id.stop);
        if( stop != null ) {
            stop.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * From API 23 (M) changing system settings needs the user-granted write-settings access; older
     * versions always allow it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Despite the name, this is true whenever the bound service holds a playlist matching the
     * local one, whatever the playback state.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * A cached file counts only with the cache service bound and a non-empty name whose resolved
     * path exists on storage.
     */
    private boolean isCachedFileExisting(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0 &&
                new File(audioCacheService.getItemPath(filename)).exists();
    }

    /**
     * Builds the share text: the title plus an optional parenthesis of artist, album and year,
     * then the address for linked items; without a title only the address is used; the result is
     * always wrapped in the listening_to string.
     */
    private String describeNowPlaying(AudioItem item) {
        String text = "";

        if( item != null ) {
            String title = item.title;
            if( title != null && title.length() > 0 ) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Examples: title "Song", artist "A", year "1999" give "Song (A, 1999)"; title
                // "Song" with only album "B" gives "Song (B)"; with no artist, album or year the
                // title stays bare.
                if( hasArtist || hasAlbum || hasYear ) {
                    title += " (";
                    if( hasArtist ) {
                        title += artist;
                        if( hasAlbum ) {
                            title += ", " + album;
                        }

                        if( hasYear ) {
                            title += ", " + year;
                        }
                    } else if( hasAlbum ) {
                        title += album;
                        if( hasYear ) {
                            title += ", " + year;
                        }
                    } else if( hasYear ) {
                        title += year;
                    }

                    title += ")";
                }

                // Linked items append the address after a space, giving for example "Song (A) U".
                if( item.hasLink() ) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                // Without a title the address alone is used; with no address either the text stays
                // empty.
                final String location = item.uri;
                if( location != null && location.length() > 0 ) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Shuffle and repeat choices live in this private shared file, separate from the activity
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
    	return getSharedPreferences("com.fenvanix.texasusa.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE wins; without it the local playlist's mode is used, then the
     * service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
    	Playlist.ShuffleMode mode = null;
        // A stored name that matches no ShuffleMode constant makes valueOf throw
        // IllegalArgumentException.
        final String stored = getPrefs().getString("PLAYLIST_MODE", null);
        if( stored != null ) {
            mode = Playlist.ShuffleMode.valueOf(stored);
        }

        if( mode == null ) {
            if( playlist != null ) {
                return playlist.shuffleMode;
            }

            if( audioService != null ) {
                return audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Always OFF, so playlists delivered by the playlist manager start with repeat off whatever
     * REPEAT_MODE holds.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }
    
	/**
	 * Collapses the refresh item's action view when it exists and forgets any pending progress
	 * request.
	 */
	private void hideRefreshProgress() {
		if( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		showRefreshProgress = false;
	}

    /**
     * A missing telephony manager counts as telephony present; only a phone type of NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);

        return manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * False for a null address or one equal to lastBadHtml, which skips the stream details
     * request.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Remembers the request, then asks the user to open the system screen that grants
     * write-settings access for this package; its result returns to onActivityResult with request
     * code 50.
     */
    private void requestWriteSettingsFor(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingPosition = position;

        // Positive opens the settings screen; negative, any other button and cancelling all drop
        // the pending request.
        showConfirmDialog(getString(
                        R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" URI opens the write-settings page for this app
                                // only.
                                intent.setData(Uri.parse("package:com.fenvanix.texasusa"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Applies the repeat mode to the service and the local playlist, stores it, and shows the
     * message when one is given; menu entries pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if( audioService != null ) {
            audioService.setRepeatMode(mode);
        }

        if( playlist != null ) {
            playlist.repeatMode = mode;
        }

        final SharedPreferences prefs = getPrefs();
        if( prefs != null ) {
        	final SharedPreferences.Editor edit = prefs.edit();
        	if( edit != null ) {
        		edit.putString("REPEAT_MODE", mode.name());
        		// commit writes synchronously, so the preference is stored before this method
        		// returns.
        		edit.commit();
        	}
        }

	    if( message != null && message.length() > 0 ) {
	    	showToast(message);
	    }
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, which may be
     * the same object, and stores it under PLAYLIST_MODE, which getPlaybackMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if( playlist != null ) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = audioService != null ?
        		audioService.getPlaylist() : null;

        if( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = mode;
        }

        final SharedPreferences prefs = getPrefs();
        if( prefs != null ) {
        	final SharedPreferences.Editor edit = prefs.edit();
        	if( edit != null ) {
        		edit.putString("PLAYLIST_MODE", mode.name());
        		edit.commit();
        	}
        }

	    if( message != null && message.length() > 0 ) {
	    	showToast(message);
	    }
    }

    /**
     * The label is looked up lazily; with no label in the layout the text is dropped.
     */
    private void setTimeText(String time) {
		if( timeCurrentView == null ) {
       		timeCurrentView = (TextView)findViewById(R.id.time_current);
       	}

       	if( timeCurrentView != null ) {
       		timeCurrentView.setText(time);
       	}
    }

    /**
     * statusText is updated even when no title view exists, so the text survives into the saved
     * state.
     */
    private void setTrackTitle(String title) {
		statusText = title;

		if( trackTitleView == null ) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
       	}

       	if( trackTitleView != null ) {
       		trackTitleView.setText(title);
       	}
    }

    /**
     * Runs after write-settings access is confirmed: without storage permission it asks for it,
     * with a rationale dialog when Android suggests one, using the request code so
     * onRequestPermissionsResult knows which sound type to set; with the permission it sets the
     * sound at once.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingPosition = position;

        if( ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED ) {
            // The rationale dialog's positive button makes the same request; other buttons and
            // cancelling drop the pending request.
            if( ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch( which ) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                            Radio110938.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    pendingPosition = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other code
            // sets nothing.
            switch( requestCode ) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The request is complete here, so the pending fields are cleared at once.
            permissionRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener buttonClickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * With the menu item present its action view is expanded and the flag cleared; without it the
     * flag is set so onCreateOptionsMenu expands the view later.
     */
    private void showRefreshProgress() {
		if( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}

		// Example: called before the menu exists, refreshMenuItem is null, so the flag becomes
		// true and is replayed on menu creation.
		showRefreshProgress = refreshMenuItem == null;
    }

    /**
     * Receives fetched details, clears the fetch state, and on the UI thread replaces progress
     * dialog 3 with details dialog 2.
     */
    void showTrackInfo(
            final AudioItem item,
            final StreamInfo info) {
        // Clearing these first means a recreated activity will not start the fetch again.
        infoTask = null;
        pendingTrackItem = null;

        if( handler != null ) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so a later details
                    // request builds a fresh one.
                    removeDialog(3);

                    // The empty StreamInfo is recognised by identity with StreamInfo.empty().
                    // Any other object is taken as real stream data.
                    if( info != null && info != StreamInfo.empty() ) {
                        // Lines are joined with the platform line separator.
                        final String breakStr = System.getProperty("line.separator");

                        // A non-empty stream song title is shown below the item title after a
                        // blank line.
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + breakStr + breakStr + info.getSongTitle() :
                                item.title;
                        // The status block lists online or offline, where any non-zero status
                        // counts as online, then current and unique listeners, peak listeners,
                        // maximum listeners and bitrate, one per line.
                        trackInfoShoutcast =
                                getString(info.status != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline) +
                                        breakStr +

                                        getString(
                                                R.string.metadata_current_listeners,
                                                info.currentListeners,
                                                info.uniqueListeners) +
                                        breakStr +

                                        getString(
                                                R.string.metadata_peak_listeners,
                                                info.peakListeners) +
                                        breakStr +

                                        getString(
                                                R.string.metadata_max_listeners,
                                                info.maxListeners) +
                                        breakStr +

                                        getString(
                                                R.string.metadata_bitrate,
                                                info.bitrate);
                    } else {
                        // Empty details leave only the item title and no status text.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream details carry no artist, album or year, so those sections are emptied
                    // and hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new details dialog always starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // Show track information dialog
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ignores null or empty text; the single toast is created on first use with empty text and
     * then reused.
     */
    private void showToast(String text) {
		if( text != null && text.length() > 0 ) {
			if( toast == null ) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if( toast != null ) {
			    toast.setText(text);
			    toast.show();
			}
	    }
    }

    /**
     * Maps a RingtoneManager type to its display string id; any other type throws
     * IllegalArgumentException.
     */
    private int getRingtoneTypeDescription(int ringtoneType) {
        int resId;

        switch( ringtoneType ) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return resId;
    }

    private String getRingtoneTypeName(int ringtoneType) {
        return getString(getRingtoneTypeDescription(ringtoneType));
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is no older than
     * maxAgeMillis; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * triggers expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.fenvanix.texasusa.Radio110938.PlaylistManager.action.LOAD", null,
                this,
                Radio110938_PlaylistManager.class);

        intent.putExtra(
                "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME",
                "Radio110938_playlist.json");
        intent.putExtra(
                "com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }

    /**
     * Asks the playlist manager to write the current playlist to the file.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(
                "com.fenvanix.texasusa.Radio110938.PlaylistManager.action.SAVE",
                null,
                this,
                Radio110938_PlaylistManager.class);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME",
                "Radio110938_playlist.json");

        // The playlist is published through the manager's static holder before the service starts,
        // so the service finds it when it runs.
        Radio110938_PlaylistManager.setLastPlaylist(playlist);

        startService(intent);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound through SetRingtoneService, after
     * checking the storage, the position, the item kind and telephony, each failing check giving a
     * toast.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        // External storage must be mounted; otherwise the toast names the sound type and nothing
        // is set.
        if( !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if( playlist != null ) {
            // An invalid position yields no item and the could-not-get-item toast.
            AudioItem item = playlist.isValidIndex(position) ?
                    playlist.getItem(position) : null;
            if( item != null ) {
                // Live streams cannot become sounds.
                if( item.type.isLiveStream() ) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else if( !hasTelephony() &&
                        ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
                    Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    // The service receives the item, the playlist folder and the type; it reports
                    // back through the broadcasts SetRingtoneReceiver listens for.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Selects the track locally, then, when the adapter has an item there and the service is
     * bound, hands over the playlist and starts the service's play action at that index.
     */
    private void playTrack(int position) {
    	if( playlist != null ) {
			// The local index moves even when playback cannot start.
			playlist.setCurrentIndex(position);
    	}

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, so a position the adapter does not know starts nothing.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if( item != null && audioService != null ) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", position);

            startService(intent);

            // Clearing the cached title view makes the next updatePlaybackUi show the new
            // now-playing text.
            trackTitleView = null;

            // When the service is not bound, the same play intent is used to bind, and
            // onServiceConnected then refreshes the controls.
            if( !serviceBound ) {
                serviceBinding = true;

                bindService(
                        intent,
                        serviceConnection,
                        Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Shows the playlist in the list, restores the saved scroll position, and resolves a pending
     * auto-play if the service is already bound.
     */
    private void refreshPlaylistView() {
        if( recyclerView == null ) {
            return;
        }

        if( recyclerView.getAdapter() == null ) {
            // The adapter is created once and later only receives the new playlist, so this screen
            // serves as its click and context-menu listener throughout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio110938));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if( adapter != null ) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is written by savePlaybackState; 0 scrolls to the top when nothing was saved.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if( prefs != null ) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if( layoutManager != null ) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if( playlist != null && audioService != null ) {
            // An explicit track from the launching intent takes precedence over the plain start at
            // track 0.
            if( autoPlayTrack >= 0 ) {
                final boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Precedence makes this isStopped() || (isPaused() && !samePlaylist). Auto-play
                // starts when nothing plays, or when another playlist is paused. It never
                // interrupts a track that is playing, and never one paused in this playlist.
                if( audioService.isStopped() || audioService.isPaused() && !samePlaylist ) {
                    playTrack(autoPlayTrack);
                }

                // The explicit request is cleared whether or not it started, and autoPlayPending
                // is cleared afterwards as well.
                autoPlayTrack = -1;
            } else {
                // Without any auto-play request nothing more is done.
                if( !autoPlayPending ) {
                    return;
                }

                final boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if( audioService.isStopped() || audioService.isPaused() && !samePlaylist ) {
                    playTrack(0);
                }
            }

            // Reached after either branch ran, so auto-play is tried only once.
            autoPlayPending = false;
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a bound service or a new playlist nothing changes.
        if( audioService != null && newPlaylist != null ) {
            final Playlist servicePlaylist = audioService.getPlaylist();

            // When the service already has a playlist, the new one must match it; otherwise the
            // service keeps its own playlist untouched.
            if( servicePlaylist != null ) {
                Playlist.prepare();
                // The same object needs no index transfer; only its playback state is refreshed
                // below.
                if( servicePlaylist != newPlaylist ) {
                    if( !servicePlaylist.matches(newPlaylist) ) {
                        return;
                    }

                    // The service's index is reused when it still points at the item the service
                    // is playing.
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // Otherwise the playing item is searched in the new playlist, first as an item
                    // and then by address; example: the playing item moved from index 4 to 2 after
                    // a reload, so the new playlist's current index becomes 2.
                    if( currentIndex == -1 ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem()) ) {
                        final AudioItem item = audioService.getCurrentItem();
                        if( item != null ) {
                            currentIndex = newPlaylist.indexOf(item);
                            if( currentIndex == -1 ) {
                                currentIndex = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // A lookup that found nothing leaves the new playlist's current index
                    // unchanged.
                    if( newPlaylist.isValidIndex(currentIndex) ) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The service's playback state is copied so the new list shows the same state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Stores the first fully visible list row and, with a playlist, its playback state name and
     * current index in the activity's private preferences.
     */
    private void savePlaybackState() {
        if( layoutManager != null ) {
            // NO_POSITION, when no row is fully visible, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if( listIndex == RecyclerView.NO_POSITION ) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if( editor != null ) {
                    editor.putInt("listIndex", listIndex);

                    if( playlist != null ) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows either the play or the pause button: pause only when playback is expected and the
     * service holds this playlist, play in every other case.
     */
    private void updatePlayButtons(boolean isExpectedPlay) {
    	final boolean playing = isExpectedPlay && isPlaylistPlaying();

    	if( playButton == null ) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}

    	if( playButton != null ) {
            if( playing ) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
    	}

        if( pauseButton == null ) {
       		pauseButton = (ImageButton)findViewById(R.id.pause);
       	}

       	if( pauseButton != null ) {
            if( playing ) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
       	}
    }

    /**
     * Refreshes title, time and buttons, but only when the bound service holds this playlist; any
     * other service state leaves the controls as they are.
     */
    private void updatePlaybackUi() {
        if( audioService != null && isPlaylistPlaying() ) {
            if( audioService.isActive() ) {
                // The title is set only while the cached title view is null, which is the case
                // after onStop or playTrack cleared it.
                if( trackTitleView == null ) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int currentTime = audioService.getPosition();
                setTimeText(currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00");
                if( audioService.isPlaying() && timeCurrentView != null ) {
                    // Removing pending runs first keeps a single progress chain, instead of two
                    // that each post every second.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
            	// An inactive service shows "0:00" and starts no progress updates.
            	setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    //
    // Broadcast receivers

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Both outcomes of the ringtone service are received and left without further handling.
         */
        @Override 
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if( "com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET".equals(action) ) {
            } else if( "com.fenvanix.texasusa.SetRingtoneService.ERROR".equals(action) ) {
            }
        }
    }

    /**
     * Receives playlist manager results: a loaded or expanded playlist replaces the local one and
     * is passed to the service, a missing saved playlist starts expansion, and an expanding error
     * ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if( "com.fenvanix.texasusa.Radio110938.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // Decided before the local playlist is replaced, so it compares the service's
                // playlist with the previous local one; a service without a playlist always
                // receives the new one.
                boolean syncService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                // Loaded playlists get repeat OFF and the stored or current shuffle mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                // The manager passes its result through a static holder rather than the broadcast
                // intent.
                Playlist newPlaylist = Radio110938_PlaylistManager.getLastPlaylist();

                if( newPlaylist != null ) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist keeps the service's current track selected in the new
                    // list when the service plays a matching playlist.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // A loaded playlist is saved back to the file right away.
                    savePlaylistFile();

                    // This second hand-over makes sure the service also gets the new list when it
                    // had none or had the previous local playlist.
                    if( syncService ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A service paused on this playlist starts the elapsed-time blink.
                    if( audioService != null && isPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
                        if( blinker != null ) {
                            blinker.start();
                        }
                    }
                }
            } else if( "com.fenvanix.texasusa.Radio110938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // No usable saved playlist, so the track resources are expanded instead.
                expandPlaylist();
            } else if( "com.fenvanix.texasusa.Radio110938.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                // Same replacement as the loaded case, without saving, UI refresh or blink, since
                // the manager saves after expanding.
                boolean syncService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                Playlist newPlaylist = Radio110938_PlaylistManager.getLastPlaylist();

                if( newPlaylist != null ) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if( syncService ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh progress ends even when the manager delivered no playlist.
                hideRefreshProgress();
            } else if( "com.fenvanix.texasusa.Radio110938.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
            } else if( "com.fenvanix.texasusa.Radio110938.PlaylistManager.broadcast.ERROR".equals(action) ) {
                final String playlistStatus = intent.getStringExtra(
                        "com.fenvanix.texasusa.PlaylistManager.extra.STATUS");

                if( playlistStatus != null ) {
                    // The status extra must name a PlaylistStatus constant; any other name makes
                    // valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch( status ) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    // Only an expanding error ends the refresh progress; saving and loading errors
                    // change nothing here.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors audio service broadcasts in the controls, but only while the service holds this
     * playlist; broadcasts about other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override 
        public void onReceive(Context context, Intent intent) {
        	final String action = intent.getAction();
        	
        	if( !isPlaylistPlaying() ) {
        		return;
        	}
        	
            if( "com.fenvanix.texasusa.broadcast.STATE_CHANGED".equals(action) ) {
                final String state = intent.getStringExtra("com.fenvanix.texasusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 0);

                // The STATE extra must carry a PlaybackState name; a missing or unknown name makes
                // valueOf throw.
                switch( AudioService.PlaybackState.valueOf(state) ) {
                // Preparing shows the new title and the pause button, stops any blink and resets
                // the time to "0:00".
                case Preparing:
                    if( audioService != null ) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayButtons(true);
                    if( blinker != null && timeCurrentView != null ) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }

                    if( seekBar != null ) {
                        seekBar.setProgress(0);
                    }

                    setTimeText("0:00");
                    break;
                // Stopped resets seek bar and time, shows the play button and stops the blink; the
                // title is blanked unless it already shows the no_track text.
                case Stopped:
                    if( seekBar == null ) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }

                    if( seekBar != null ) {
                        seekBar.setProgress(0);
                    }

                    setTimeText("0:00");
                    updatePlayButtons(false);

                    if( blinker != null && timeCurrentView != null ) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }

                    // A null status, or one equal to no_track, is left as it is.
                    if( statusText != null &&
                            !statusText.equals(getString(R.string.no_track)) ) {
                        setTrackTitle("");
                    }

                    break;
                // Playing refreshes the controls, which also starts the once-per-second progress
                // chain, and stops any blink.
                case Playing:
                    updatePlaybackUi();
                    updatePlayButtons(true);

                    if( blinker != null && timeCurrentView != null ) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }

                    break;
                // Paused shows the play button and starts the blink, which toggles the time label
                // until playing or stopping stops it.
                case Paused:
                    updatePlayButtons(false);
                    if( blinker != null ) {
                        blinker.start();
                    }

                    break;
                default:
                    break;
                }
                
                // Rows are redrawn after every state change so the list shows the new state of the
                // current track.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                	adapter.notifyDataSetChanged();
                }
            } else if( "com.fenvanix.texasusa.broadcast.POSITION_CHANGED".equals(action) ) {
               	// The position arrives in milliseconds under SEEK_POSITION, with 0 when missing;
               	// the seek bar is updated only if it was looked up.
               	if( seekBar != null ) {
                    final int position = intent.getIntExtra(
                            "com.fenvanix.texasusa.extra.SEEK_POSITION", 0);

                   	seekBar.setProgress(position);
                   	setTimeText(TimeFormatter.format(position));
               	} else {
               	    final int position = intent.getIntExtra(
                            "com.fenvanix.texasusa.extra.SEEK_POSITION", 0);

               	    setTimeText(TimeFormatter.format(position));
               	}
            } else if( "com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                String title = intent.getStringExtra("com.fenvanix.texasusa.extra.NOW_PLAYING_TEXT");

                // A null or empty text shows the no_track string.
                if( !(title != null && title.length() != 0) ) {
                    title = getString(R.string.no_track);
                } else if( audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)) ) {
                    // While the service is stopped a non-empty text clears the title instead,
                    // unless the title already shows no_track.
                    title = "";
                }

                setTrackTitle(title);
            } else if( "com.fenvanix.texasusa.broadcast.TRACK_CHANGED".equals(action) ) {
            } else if( "com.fenvanix.texasusa.broadcast.ERROR".equals(action) ) {
                // An error message replaces the track title; a broadcast without a message changes
                // nothing.
                final String errorMessage = intent.getStringExtra(
                        "com.fenvanix.texasusa.extra.ERROR_MESSAGE");
                if( errorMessage != null ) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with storage and playback
    final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
        /**
         * Must be set before execute, because doInBackground reads the playlist and both services
         * through it.
         */
        Radio110938 activity;

        /**
         * Runs on a background thread, walking the playlist until it ends or the task is
         * cancelled, and returns true when any cache entry was changed.
         */
        @Override
        protected final Boolean doInBackground(Object... params) {
            final Playlist playlist = activity.playlist;
            boolean cacheChanged = false;

            // Nothing is synced without a playlist or a bound cache service, and the result is
            // then false.
            if( playlist != null && activity.audioCacheService != null ) {
                final boolean storageAvailable = NetworkState.isExternalStorageAvailable();
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();

                // With the audio service bound, playback states are reconciled as well as download
                // states.
                if( activity.audioService != null ) {
                    final boolean playlistMatch =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    // For a playlist the service does not hold, AudioItem.empty() serves as the
                    // current item.
                    final AudioItem currentItem =
                            playlistMatch ? activity.audioService.getCurrentItem() :
                                    AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    // Each iteration checks isCancelled, so onStop's cancel ends the walk between
                    // items.
                    for( int i = 0; i < itemCount && !isCancelled(); i++ ) {
                        AudioItem item = activity.playlist.getItem(i);
                        if( item == null ) {
                            continue;
                        }

                        final String location = item.uri;
                        final boolean isCurrentItem = item.isSameAs(currentItem);

                        // Only items known to the cache have download and playback states to
                        // reconcile.
                        if( activity.audioCacheService.hasItem(location) ) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(location);

                            // An item marked downloaded whose file is missing, or whose storage is
                            // unavailable, loses the downloaded mark.
                            if( cacheItem.downloaded ) {
                                if( !(storageAvailable &&
                                        activity.isCachedFileExisting(cacheItem.fileName)) ) {
                                    // Item is no longer in the cache
                                    activity.audioCacheService.setItemDownloaded(location, false);
                                    cacheChanged = true;
                                }
                            } else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                // An item in the DOWNLOADED state without the mark gets the mark
                                // if its file exists, and drops back to NONE if not.
                                if( storageAvailable &&
                                        activity.isCachedFileExisting(cacheItem.fileName) ) {
                                    activity.audioCacheService.setItemDownloaded(location, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(location,
                                            CacheItem.CacheState.NONE);
                                }

                                cacheChanged = true;
                            }

                            // Read after the updates above, from the same cache entry object.
                            final CacheItem.CacheState cacheState = cacheItem.state;

                            // QUEUED items are enqueued again when downloads are allowed and the
                            // item is downloadable and not a live stream.
                            if( downloadAllowed &&
                                    cacheState == CacheItem.CacheState.QUEUED ) {
                                if( item.isDownloadable() && !item.type.isLiveStream() ) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if( (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!playlistMatch || !isCurrentItem) ) {
                                // A PLAYING or STREAMING entry that is not the service's current
                                // track of this playlist is set to STOPPED.
                                activity.audioCacheService.setItemStatus(location,
                                        CacheItem.CacheState.STOPPED);
                                cacheChanged = true;
                            }
                        }

                        // The current track gets STREAMING or PLAYING while playing and PAUSED
                        // while paused; a stopped service leaves its state unchanged.
                        if( playlistMatch && isCurrentItem ) {
                            final CacheItem.CacheState status;
                            if( activity.audioService.isPlaying() ) {
                                status = activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING;
                            } else {
                                // Neither playing nor paused, so this item is skipped without a
                                // change.
                                if( !activity.audioService.isPaused() ) {
                                    continue;
                                }

                                status = CacheItem.CacheState.PAUSED;
                            }

                            activity.audioCacheService.setItemStatus(location, status);
                            cacheChanged = true;
                        }
                    }
                } else {
                    // Without the audio service only the downloaded marks are reconciled with the
                    // files on storage.
                    int itemCount = activity.playlist.size();
                    for( int i = 0; i < itemCount && !isCancelled(); i++ ) {
                        AudioItem item = activity.playlist.getItem(i);
                        if( item == null ) {
                            continue;
                        }

                        final String location = item.uri;

                        // Items unknown to the cache are skipped.
                        if( !activity.audioCacheService.hasItem(location) ) {
                            continue;
                        }

                        final CacheItem cacheItem = activity.audioCacheService.getCacheItem(location);

                        // An item marked downloaded keeps its mark while its file exists on
                        // available storage; otherwise the mark is removed.
                        if( cacheItem.downloaded ) {
                            if( storageAvailable &&
                                    activity.isCachedFileExisting(cacheItem.fileName) ) {
                                continue;
                            }

                            // Item is no longer in the cache
                            activity.audioCacheService.setItemDownloaded(location, false);
                        } else {
                            // Unmarked items change only when their state is DOWNLOADED: they are
                            // marked when the file exists, otherwise set to NONE.
                            if( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
                                continue;
                            }

                            if( storageAvailable &&
                                    activity.isCachedFileExisting(cacheItem.fileName) ) {
                                activity.audioCacheService.setItemDownloaded(location, true);
                            } else {
                                activity.audioCacheService.setItemStatus(location,
                                        CacheItem.CacheState.NONE);
                            }
                        }

                        // Reached only after one of the changes above.
                        cacheChanged = true;
                    }
                }
            }

            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Runs on the UI thread and redraws the list only when the sync changed something and was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            // The recycler view may be gone by the time the result arrives, so it is checked
            // before redrawing.
            if( !isCancelled() && result && activity.recyclerView != null ) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
