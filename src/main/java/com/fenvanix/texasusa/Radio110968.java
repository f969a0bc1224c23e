/*
 * Shows one radio playlist in a RecyclerView with play, pause and stop controls, and drives
 * playback through a bound AudioService and downloads through a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or, when it is expandable, loaded or
 * expanded by the Radio110968_PlaylistManager service, whose results come back as local broadcasts
 * to PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * saves the playlist, unbinds and unregisters, so the service references and receivers are only
 * live between those calls. A track info dialog is built through managed dialogs, and its fields
 * are kept across recreation in the saved-instance bundle. Ringtone, notification and alarm
 * requests go through a write-settings check and a storage permission request, with
 * permissionRequestCode and pendingTrackIndex carrying the request across the asynchronous
 * callbacks.
 */
package com.fenvanix.texasusa;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.text.format.DateUtils;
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

/******************************************************
 *
 * Top level activity for displaying a simple playlist
 *
 ******************************************************/
public class Radio110968 extends AndromoActivity implements 
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
		   
	/*
	 * Constants
	 */
	// Dialogs
	private static final int DIALOG_TRACK_INFO = 2; 
	/**
	 * Managed dialog ids. A track info request shows the progress dialog first; onPrepareDialog
	 * starts the fetch, and showTrackInfo then removes it and shows the info dialog.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3; 

    /*
	 * Local data
	 */
	private static boolean enabled = true;                      // Content Enabled
	/**
	 * -1 means the accent color has not been resolved yet. onCreate resolves it once, and it is
	 * then passed to AppUtils.getAppName when share text falls back to the app name.
	 */
	int accentColor = -1;
	/**
	 * Holds the pending request type (1 ringtone, 2 notification, 3 alarm) while a dialog, the
	 * settings screen or a permission request is outstanding. -1 means nothing is pending, and
	 * every completion or cancel path resets it together with pendingTrackIndex.
	 */
	private int permissionRequestCode = -1;                     // Used during permission requests
	/**
	 * Set in the same places as permissionRequestCode. onRequestPermissionsResult and
	 * onActivityResult read it to find the track once permission arrives.
	 */
	private int pendingTrackIndex = -1;                         // Track index relating to the permission request	
	private int swatchColor;
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable is its only
	 * use here.
	 */
	private static AndromoActivity.NavigationHelper sharedHelper = new AndromoActivity.NavigationHelper();
	private String statusText;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * One Toast is created lazily and reused by showToast, so a new message replaces the one on
	 * screen instead of queueing behind it.
	 */
	private Toast toast = null;
	
	/**
	 * Starting tint only. applyColorTheme overwrites it from the toolbar theme or from the color
	 * passed to onToolbarSwatchReady.
	 */
	private int primaryColor = -536870913;                      // Tint for the audio controls
	/**
	 * applyColorTheme recomputes this from the toolbar theme and the primary color each time it
	 * runs.
	 */
	private int secondaryColor = -536870913;                    // Color derived from the toolbar theme
	
	/*
	 * AudioActivity
	 */
	// Receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver field is non-null only while it is registered with localBroadcastManager.
	 * onStart creates and registers it when the field is null, and onStop unregisters it and nulls
	 * the field.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Local broadcasts stay inside this app's process. Every receiver here is registered and
	 * unregistered through this single instance.
	 */
	private LocalBroadcastManager localBroadcastManager;
	// The AudioService variable.
	private AudioService audioService;
	/**
	 * Started when the cache service connects and cancelled in onStop, so a sync never outlives
	 * the binding it reads from.
	 */
	private CacheSyncTask cacheSyncTask;
	
	// Cache service state
	private AudioCacheService audioCacheService;
	/**
	 * Guards bindService in onStart and unbindService in onStop, so the cache connection is bound
	 * at most once per start.
	 */
	private boolean cacheBound;
	private CacheServiceHolder cacheConnectionState;
	
	// A few UI components of interest
	private TextView trackTitleView;
	/**
	 * These view fields are looked up lazily with findViewById and cached. onStop and playTrackAt
	 * null some of them so the next use looks the view up again.
	 */
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/*
	 * Data for dialogs
	 */
	// Track Info dialog 
	private View trackInfoView;
	/**
	 * Offset of the info dialog's ScrollView. It is saved and restored across recreation and
	 * applied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the dialog's content. setTrackInfo fills them, onPrepareDialog
	 * renders them, and they round-trip through the saved-instance bundle so a recreated activity
	 * can show the same dialog again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track info fetch is wanted or running. onSaveInstanceState keeps it, and
	 * onCreate then loads with maxAge 0 so the fetch can resume.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info task, kept so that cancelling the progress dialog or destroying the
	 * activity can stop it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * True from the moment the info dialog is shown until OK or cancel. It is saved so a recreated
	 * activity knows the dialog was open.
	 */
	boolean showingTrackInfo;
	/**
	 * isNewHtml compares item URIs against this; a live stream whose URI equals it skips the
	 * stream fetch and gets empty stream info. Volatile makes a write from any thread visible to
	 * the others.
	 */
	volatile String lastBadHtml;
	
	/*
	 *  Data for AudioActivity
	 */
	// Data for preserving UI during rotation
	private boolean playlistExpandable;
	/**
	 * Set in onCreate for a fresh launch that did not come from a notification. The first
	 * auto-play decision in refreshPlaylistView or onServiceConnected clears it, so auto-play
	 * happens at most once.
	 */
	private boolean autoPlayPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean stateRetained;
	// List of tracks and layout manager
	protected RecyclerView recyclerView;
	/**
	 * Used for both the first-visible-row save in savePlaylistState and the scroll restore in
	 * refreshPlaylistView.
	 */
	protected LinearLayoutManager layoutManager;
	// Indicator for playlist refresh
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh spinner request made before the menu item existed. onCreateOptionsMenu
	 * replays it, and it is saved across recreation.
	 */
	private boolean progressStartPending;
	// Whether the refresh action is shown in the menu
	private boolean needRefreshAction;
	// Service binding state
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before the connection arrives, so onStart does not
	 * bind a second time while a connection is pending. onStop clears both flags.
	 */
	private boolean bindRequested = false;
	// Misc "custom" actions
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	/**
	 * Toggled on each blink tick to alternate the time text between visible and invisible while
	 * paused.
	 */
	private boolean progressBlinkState = false;
	/**
	 * The no-argument Handler binds to the looper of the thread constructing the activity, which
	 * is the main thread, so posted runnables touch views safely.
	 */
	private final Handler mainHandler = new Handler();

	// State of playlist and service
	private Playlist playlist;
	/**
	 * The display rotation captured in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is read only on a
	 * fresh launch, so recreation does not restart a track, and it is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Save state of playlist before finishing 
	 */
	@Override 
	protected void onPause() {
		// Saving in onPause stores the scroll row and playback cursor on every exit, including
		// ones where onSaveInstanceState is not called.
		super.onPause();
		savePlaylistState();
		stateRetained = false;
	}

	/**
	 * Save state before leaving activity
	 * @param outState the bundle of state to save
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);		 		
		if (trackInfoItem != null) {
			// Storing the parcelable item lets onCreate see that a fetch was in progress and
			// reload the playlist with maxAge 0.
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is visible. Otherwise the key
		// is not written and onCreate reads the default 0.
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
		// Keeps a pending spinner request across recreation, so the rebuilt menu can start it.
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override 
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Runs during a configuration change before the activity is destroyed. The flag is cleared
		// again in the following onPause.
		stateRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Supplies the layout for the superclass. onCreate later expects the recycler and the
		// music_controls stub in it.
		setContentView(R.layout.audio_main);
	}

    /**
     * Handle ringtone requests, asking for storage permission when needed
     * @param type the request type (1 ringtone, 2 notification, 3 alarm)
     * @param trackIndex the index of the track to set
     */
    private void handleRingtoneRequest(int type, int trackIndex) {
        // Recorded before any branch, because the rationale dialog and the system permission
        // request both finish asynchronously and read these fields back.
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;
        // Without storage permission, the system request either goes out directly or is first
        // explained in a confirm dialog when the platform says a rationale should be shown. Both
        // paths return, and the work resumes in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request type doubles as the request code, so
                                // onRequestPermissionsResult can map code 1, 2 or 3 back to the
                                // ringtone kind.
                                ActivityCompat.requestPermissions(Radio110968.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            // Any other button id resets the pending request like a cancel does.
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Permission is already held, so the ringtone is set at once. For example, type 2 with
        // permission granted calls setRingtoneForType(trackIndex, TYPE_NOTIFICATION), and then
        // both fields return to -1.
        switch (type) {
            case 1:
                setRingtoneForType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneForType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneForType(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to allow writing system settings
     * @param type the request type (1 ringtone, 2 notification, 3 alarm)
     * @param trackIndex the index of the track to set
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        // On API 23 and later, writing system settings is granted by the user on a system screen,
        // not by a runtime dialog. The request is stored, and after the screen closes
        // onActivityResult (code 50) checks again.
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // This action string is the platform's manage-write-settings screen. The
                        // package URI opens it for this app.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.fenvanix.texasusa"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not consulted. Permission is read again with canWriteSettings, and if
        // granted the request re-enters handleRingtoneRequest, which may still need the storage
        // permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    handleRingtoneRequest(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                // Declining on the settings screen drops the pending request.
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 match the request types used in handleRingtoneRequest. An empty
        // grantResults array, as happens when the request is interrupted, counts as denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Codes not raised by this activity go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, granted or not.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Launches the playlist manager service to load the playlist file
     * @param maxage the maximum age to be considered fresh
     */
    private void loadPlaylist(long maxage) {
        // Asks the playlist manager to load the saved JSON playlist. The outcome comes back as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver
        // expand the playlist instead. onCreate passes 0 when a track info dialog or fetch is
        // being restored, and one day otherwise.
        Intent intent = new Intent("com.fenvanix.texasusa.Radio110968.PlaylistManager.action.LOAD", null, this, Radio110968_PlaylistManager.class);
        String PList = "Radio110968_playlist.json";
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", PList);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
        startService(intent);
    }

    /**
     * Fills the track info fields from the item and optional stream info
     */
    private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String s;
        // The shared empty instance is compared by identity and treated like null: only the item
        // title is shown, and the stream section is blank, so onPrepareDialog hides it.
        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
	        trackInfoTitle = item.title;
	        trackInfoShoutcast = "";
        } else {
        	String newLine = System.getProperty("line.separator");
	        // The song title goes after a blank line. For example, item title "Station" and song
	        // "Tune" give "Station", an empty line, then "Tune".
	        if (streamInfo.getSongTitle().length() > 0) {
		        s = item.title + newLine + newLine + streamInfo.getSongTitle();
		        trackInfoTitle = s;
	        } else {
	        	trackInfoTitle = item.title;
	        }
	        // A non-zero status picks the online label, zero the offline one. Both branches then
	        // list current and unique listeners, peak, max and bitrate, one per line.
	        if (streamInfo.status != 0) {
		        trackInfoShoutcast = "" +
			        getString(R.string.metadata_status_online) + newLine +
		            getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newLine +
		            getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newLine +
		            getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newLine +
		            getString(R.string.metadata_bitrate, streamInfo.bitrate);
	        } else {
		        trackInfoShoutcast = "" +
			        getString(R.string.metadata_status_offline)  + newLine+
		            getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newLine +
		            getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newLine +
		            getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newLine +
		            getString(R.string.metadata_bitrate, streamInfo.bitrate);
	        }
        }
        // Artist, album and year are always cleared, so onPrepareDialog hides those sections. The
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending-fetch state at once, then posts the dialog swap to mainHandler, so it
     * runs on the main thread whatever the calling thread and after the current dialog callback
     * returns.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // Complete unfinished business and start dialog
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
	        mainHandler.post(new Runnable() {
		        public void run() {
			        // removeDialog discards the progress dialog instead of just hiding it, so a
			        // later request builds a fresh one.
			        removeDialog(DIALOG_GETTING_TRACK_INFO);
			        setTrackInfo(item, streamInfo);
			        // New content starts at the top; only a restored dialog keeps a saved offset.
			        trackInfoScrollY = 0;
			        showingTrackInfo = true;
			        showDialog(DIALOG_TRACK_INFO);
		        	isNewHtml(item.uri);
		        }
	        });
        }
	}

    /**
     * Both buttons share one listener, which tells them apart by BUTTON_POSITIVE or
     * BUTTON_NEGATIVE. Back or touching outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
									DialogInterface.OnCancelListener cancelListener) { 
		AlertDialog.Builder alert = new AlertDialog.Builder(this)
	            .setMessage(message);
		alert.setPositiveButton(android.R.string.ok, listener);
		alert.setNegativeButton(android.R.string.cancel, listener);
		alert.setOnCancelListener(cancelListener);
	    alert.create().show();    	
    }

	/**
	 * Set visibility of Play/Pause buttons based on play state
	 * @param playing true if a track is playing
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// If different playlist is playing then buttons are in default state
		boolean matchingPlaylist = (playing && isPlayingThisPlaylist());
		// Pause is shown only when playback is on and the service holds this activity's playlist.
		// If another playlist is playing, this screen shows the play button.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (matchingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (matchingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/* 
	 * Lifecycle events
	 */
	@Override protected boolean isParentReachable() {
		// Delegates to the shared static helper with the "material" key.
		return sharedHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity classes come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Custom initialization for startup
	 * @param savedInstanceState the state to restore
	 */
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Get local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Set activity title
		setToolbarTitle(R.string.Radio110968_activity_title);
		// Inflate the audio controls from a ViewStub
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls layout is put into the stub at run time. NO_ID leaves the inflated root
		// with the id from its own layout, and if inflation yields nothing the stub is hidden.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(LinearLayout.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Set button handlers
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// A fixed size tells RecyclerView that adapter changes do not change its own dimensions,
		// so it can skip a full relayout.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The accent color is resolved once and kept for share texts.
        if (accentColor == -1) {
	        accentColor = AppUtils.getAccentColor(this);
        }
		
        // Restore any outstanding dialogs
		boolean needUpdate = false;
        // Restores everything onSaveInstanceState wrote. The dialog itself is shown again by the
        // managed dialog machinery, which calls onCreateDialog and onPrepareDialog with these
        // fields.
        if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
	            // A saved fetch item means a track info fetch was interrupted. needUpdate then
	            // forces the playlist load below to use maxAge 0.
	            needUpdate = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text goes straight back into the title view.
            if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent sourceIntent = getIntent();
        if (sourceIntent != null) {
            // The auto-play track is taken from the intent only on a fresh launch. After
            // recreation it stays -1, so a rotation does not restart a track.
            autoPlayTrack = (savedInstanceState == null) ? sourceIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = sourceIntent.getBooleanExtra("fromNotification", false);
        }
        // For example, a fresh launch from a notification gives false, so track 0 is not started
        // automatically; a fresh launch from the launcher gives true.
        autoPlayPending = ((savedInstanceState == null) && (!fromNotification));

		// Retrieve a saved playlist, if it exists, or create a new one
		if (!Radio110968_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio110968_track_types, R.array.Radio110968_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// For example, with no saved fetch and no open dialog, maxAge is DAY_IN_MILLIS;
				// restoring either one gives 0.
				long maxAge = ((!needUpdate) && (!showingTrackInfo)) ? DateUtils.DAY_IN_MILLIS  : 0;
				loadPlaylist(maxAge);
			} else {
	            // Create playlist using builder
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The direct path builds the playlist synchronously from the resource arrays and
				// shows it at once, with no manager round trip.
				expander.path = "Radio110968/radio_playlist_481928_504518_110968";
				Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio110968_track_files,
                        R.array.Radio110968_track_titles,
                        R.array.Radio110968_track_descriptions,
                        R.array.Radio110968_track_types);
				tracks.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				// getPlaylistMode runs while playlist is still null, so the shuffle mode comes
				// from the service if bound, else SEQUENTIAL.
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		} else {
			// Loading or expansion is in progress
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio110968_track_types, R.array.Radio110968_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio110968_PlaylistManager.isExpanding(this)) {
				// If the menu does not exist yet this only sets progressStartPending, and
				// onCreateOptionsMenu starts the spinner later.
				updateRefreshProgress();
			}
		}
		
        // Set up audio stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Load ads
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		// Initialize screen rotation
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// Set default theme color
		applyColorTheme(-1);
    }

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-backed playlists are reloaded on restart. A stored EXPANDED status triggers
		// a fresh expansion, SAVED reloads with a one-day maximum age, and any other status leaves
		// the playlist as it is.
		if (playlistExpandable) {
			AdManager.refreshAds();
			PlaylistStatus status = Radio110968_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Same ad placement as in onCreate, run again when the delayed load fires.
		AdManager.loadContentAd(this, adLayout);
	}

	/**
	 * Unregister receivers and unbind from the service when stopped
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && (!Radio110968_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}
        // Stop current tasks
        if (cacheSyncTask != null) {
                // cancel(true) interrupts the background work, and onPostExecute then does not run
                // for this task.
                cacheSyncTask.cancel(true);
                cacheSyncTask = null;
        }
		// Unbind from the service
		if (serviceBound) {
			// bindRequested is reset too, so the next onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		// Unregistering here keeps broadcasts from reaching a stopped activity. Nulling each field
		// lets onStart register a fresh receiver.
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Stops the pause blink and leaves the time text visible, so it is not left hidden by a
		// blink tick. Pending progress updates posted on this view are removed.
		if (timeCurrentView != null) {
			blinkTask.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		// Cleared so these views are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		// Also clears progressStartPending, so a stale request is not replayed.
		hideRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		// Cancelling keeps a late info result from being delivered through onPostExecute to a
		// destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
        trackInfoItem = null;
		audioService = null;
	    super.onDestroy();
    }

	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio110968_activity_title);
	}


	@Override
  	protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
		// The managed dialog framework calls this on every showDialog, even for a dialog it
		// reuses, so the content is refreshed here rather than in onCreateDialog.
		switch (id) {
		case DIALOG_TRACK_INFO:
			// trackInfoView is set by onCreateDialog, which the framework always runs before the
			// first prepare.
			if (showingTrackInfo && (trackInfoView != null)) {
				final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// A null or empty title falls back to the no-title string.
					final String title = 
							((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
										trackInfoTitle : getString(R.string.track_has_no_title);
					titleView.setText(title);
				}
				
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section (heading, divider line, text) is hidden as a group when its string
				// is null or empty. Because setTrackInfo clears artist, album and year, those
				// three are hidden after a fresh fetch.
				if ((trackInfoArtist == null) || (trackInfoArtist.length()==0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					} 
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				} else {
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
				}
				
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum == null) || (trackInfoAlbum.length()==0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					} 
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				} else {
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
				}
				
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear == null) || (trackInfoYear.length()==0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					} 
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				} else {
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
				}
				
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length()==0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					} 
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				} else {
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
				}
				
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription == null) || (trackInfoDescription.length()==0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					} 
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					} 
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
	    				// The scroll is posted so it runs after the dialog has laid out its
	    				// content; an immediate scrollTo would be clamped to an empty layout. It
	    				// is restored only when a description is shown.
	    				final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				        if (scrollView != null) {
				            scrollView.post(new Runnable() { 
				                public void run() { 
				                	scrollView.scrollTo(0, trackInfoScrollY);
				                }
				            }); 
				        }
					}
				}
			}
			break;
		// Starts the fetch behind the progress dialog. Live streams query stream info unless their
		// URI matches lastBadHtml, in which case the dialog opens at once with empty stream info.
		case DIALOG_GETTING_TRACK_INFO: {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask streamTask = new StreamInfoTask(new Radio110968$15(this, item));
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					trackInfoItem = item;
					// Non-stream items use one callback. Assets are read through a file descriptor
					// and other items by URI through RemoteInfoTask.
					TrackInfoCallback handler = new Radio110968$16(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(handler);
						trackInfoTask = assetTask;
						try {
							String from = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// For example, folder "Radio" and uri "a.mp3" open the asset
							// "Radio/a.mp3". A null or empty folder leaves the uri unchanged.
							if ((folder != null) && (!"".equals(folder))) {
								from = folder + "/" + from;
							}
							AssetFileDescriptor afd = getAssets().openFd(from);
							assetTask.execute(new AssetFileDescriptor[] {afd});
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									public void run() {
										showTrackInfo(item, null);
									}
								});
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(handler);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// No fetch item, as after a restore where the fetch had finished, so the info
				// dialog is shown from the saved fields.
				if (mainHandler != null) {
					mainHandler.post(new Runnable () {
						public void run () {
							showDialog(DIALOG_TRACK_INFO );
						}
					});
				}
			}
			break;
		}
		}
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
       	AlertDialog alert;
		AlertDialog.Builder builder;
		switch (id) {
		case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
		        builder = new AlertDialog.Builder(this)
		        	.setTitle(R.string.track_info_dialog_title)
		        	.setView(trackInfoView)
		        	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                	   // OK and cancel both clear the flag, so a later recreation does not
		                	   // reopen the dialog.
		                	   showingTrackInfo = false;
		                   }
		               });
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				alert = builder.create();
				return alert;
		}
		case DIALOG_GETTING_TRACK_INFO:
			// Indeterminate spinner. Cancelling it stops the running task and removes the dialog,
			// so the next request builds a new one.
			dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog)dialog).setIndeterminate(true);
	        ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
				        trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return dialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override protected void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);
		// Bind to the service if necessary
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.fenvanix.texasusa.audio.action.START", null, this, AudioService.class);
			// Player type 3 is the value sent in every play request and set on the service
			// throughout this activity.
			intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Create receivers and register them for broadcast updates
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvanix.texasusa.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvanix.texasusa.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvanix.texasusa.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvanix.texasusa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = 
					new IntentFilter("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvanix.texasusa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = 
					new IntentFilter("com.fenvanix.texasusa.Radio110968.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvanix.texasusa.Radio110968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvanix.texasusa.Radio110968.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvanix.texasusa.Radio110968.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvanix.texasusa.Radio110968.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Set the play and pause icons to correspond to the player state
		refreshPlaybackUi();
	}

	/*
	 * Options menu
	 */
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is pinned to the toolbar with its icon; when sharing is off the item is
		// removed.
		if (shareMenuEnabled) {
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
		
		// The refresh item stays only for manager-backed playlists. A spinner request made before
		// the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				updateRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override 
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
		switch (item.getItemId()) {
		case R.id.share:
			// Share text comes from the service when it is active: the "listening to" string with
			// the now-playing text (unless it is the no-track text), then a space and the current
			// item's link. For example, now-playing "Tune" with link U gives the formatted "Tune"
			// text, a space, then U.
			String text = "";
			if ((audioService != null) && (audioService.isActive())) {
				String nowPlay = audioService.getNowPlayingText();
				if ((nowPlay != null) && (nowPlay.length() > 0)) {
					String notPlaying = getString(R.string.no_track);
					if(!nowPlay.equals(notPlaying)) {
						text = getString(R.string.listening_to, nowPlay);
					}
				}
                final AudioItem current = audioService.getCurrentItem();
                if (current != null) {
                    if (current.hasLink())  {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }
			// If nothing else produced text, the share falls back to the app name.
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
            }
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.shuffle_mode_on:
	        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			// handled is false, so the superclass also receives this item after the mode is set.
			handled = false;
			break;
		case R.id.shuffle_mode_off:
	        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
            // Without a playlist the repeat items are left to the superclass.
            if (playlist != null) {
	            setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
            if (playlist != null) {
	            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
            if (playlist != null) {
	            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.refresh:
			// Refresh saves the scroll position and playback cursor, then rebuilds the playlist
			// through the manager.
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		default:
			handled = false;
			break;
		}
		// Unhandled items go to the superclass, and its answer becomes the result.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
		}
	
	/**
	 * Cache the mode type and show a message for the new playlist mode
	 * @param m the mode to save
	 * @param message associated message to display, or null
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// The mode goes onto both the activity's playlist and the service's, which may be separate
		// objects, then is stored by enum name under PLAYLIST_MODE. commit writes synchronously
		// before returning.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			// We need an Editor object to make preference changes
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// Set mode
				editor.putString("PLAYLIST_MODE", mode.name());
				// Commit the edits!
				editor.commit();
			}
		}	
		if ((message != null) && (message.length() > 0)) {
			// An empty or null message changes the mode silently, as the options menu does.
			showToast(message);
		}
	}

	/**
	 * Cache the repeat mode and show a message for the new repeat level
	 * @param mode the mode to save
	 * @param message associated message to display, or null
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Same pattern as setShuffleMode. The service receives the mode through its setter, and
		// the name is stored under REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist !=  null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			// We need an Editor object to make preference changes
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// Toggle repeat mode
				editor.putString("REPEAT_MODE", mode.name());
				// Commit the edits!
				editor.commit();
			}
		}	
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}
	
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			// The toast is created empty once, then its text is replaced on each call so messages
			// never stack.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	@Override protected void onToolbarSwatchReady(int swatch, int primary) {
		// -1 means no swatch: the controls' background stays as it was, and the primary color
		// still goes to applyColorTheme.
		if (swatch != -1) {
			swatchColor = swatch;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}
		}
		applyColorTheme(primary);
	}

	// Build a styled return message
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String composer = item.year;
				boolean showAlbum = ((album != null) && (album.length() > 0));
				boolean showArtist = ((artist != null) && (artist.length() > 0));
				boolean showComposer = ((composer != null) && (composer.length() > 0));
				if (showAlbum || showArtist || showComposer) {
					// Example: title "Song", album "A" and artist "B" give "Song (A, B)". With no
					// album the artist leads, and the year (held in composer) comes last.
					title += " (";
					if (showAlbum) {
						title += album;
						if (showArtist) {
							title += ", " + artist;
						}
						if (showComposer) {
							title = title + ", " + composer;
						}
					} else if (showArtist) {
						title += artist;
						if (showComposer) {
							title = title + ", " + composer;
						}
					} else if (showComposer) {
						title = title + composer;
					}
					title += ")";
				}
				// A linked item gets its URI after a space. For example, "Song (A, B)" with link U
				// gives "Song (A, B) U".
				if (!item.hasLink()) {
					nowPlaying = title;
				} else {
					if (title.length() > 0) {
						title += " ";
					}
					nowPlaying = title + item.uri;
				}
			} else {
				// Without a title the URI alone is used, or an empty string when there is no URI.
				String absUrl = item.uri;
				if ((absUrl != null) && (absUrl.length() > 0)) {
					nowPlaying = item.uri;
				} else {
					nowPlaying = "";
				}
			}
		}
		// The result is always wrapped in the "listening to" format, even when the item is null
		// and the inner text is empty.
		return getString(R.string.listening_to, nowPlaying);
	}
	
	/**
	 * Tints the audio controls. A value of -1 takes the color from the toolbar theme.
	 * @param primaryColor the color to apply, or -1
	 */
	private void applyColorTheme(int primaryColor) {
		// -1 resolves the foreground color of the toolbar theme. If the theme attribute is absent
		// (id 0) the previous primaryColor is kept.
		if (primaryColor == -1) {
			int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				this.primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveColor(this, toolbarThemeId));
			}
		} else {
			this.primaryColor = primaryColor;
		}

		// Secondary falls back to the primary color when there is no toolbar theme.
		secondaryColor = this.primaryColor;
		int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveColor(this, toolbarThemeId), this.primaryColor);
		}

		// SRC_IN keeps each icon's shape (its alpha) and replaces its colors with the tint.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private static String getEventName() {
        // Always yields "radio_event".
        String s = "Radio";
        return s.toLowerCase() + "_event";
	}

    @Override
    public void onClick(View v) {
        if (v != null) {
	        switch (v.getId()) {
	        // The service receives this activity's playlist before the play intent, so the track
	        // index in the intent refers to it. The index is the playlist's current one, or 0 when
	        // there is no playlist.
	        case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					// The track index and player type
					intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
		        break;
	        case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
	            break;
	        case R.id.stop:
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
	            break;
	        case R.id.prev:
	        	// When the service holds this playlist, the service moves to the previous track.
	        	// Otherwise only the local cursor moves and the list is redrawn, with no playback.
	        	if (isPlayingThisPlaylist()) {
	        		startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
	        	    RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        		if (adapter != null) {
	        			adapter.notifyDataSetChanged();
	        		}
	            } else {
	        	    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
	            break;
	        case R.id.next:
	        	// Same rule as previous: the service advances when it holds this playlist,
	        	// otherwise the local cursor moves with a MANUAL reason.
	        	if (isPlayingThisPlaylist()) {
	        		startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
	        	    RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        		if (adapter != null) {
	        			adapter.notifyDataSetChanged();
	        		}
	            } else {
	        	    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
            	break;
	        case R.id.indicator_shuffle:
	    		// Toggles between SEQUENTIAL and SHUFFLE based on the current effective mode, with
	    		// a toast naming the new state.
	    		if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
		            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	    		} else {
		            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	    		}
            	break;
	        case R.id.indicator_repeat:
	    		// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the mode
	    		// is treated as OFF, so a tap selects ONE_TRACK.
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
            	break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		Intent intent;
		// onCreateItemContextMenu puts the track position in the item id and the action in the
		// group id.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
	        switch (item.getGroupId()) {
	        // Groups 1 to 3 set a ringtone, notification or alarm sound. If system settings cannot
	        // be written yet, the settings screen is requested first, and the flow resumes in
	        // onActivityResult.
	        case 1:
	        	if (ringtoneEnabled) {
	    			if (canWriteSettings()) {
	    				handleRingtoneRequest(1, trackIndex);
	    			} else {
	    				requestWriteSettingsPermission(1, trackIndex);
	    			}
	        	}
	            break;
	        case 2:
	        	if (notificationEnabled) {
	    			if (canWriteSettings()) {
	    				handleRingtoneRequest(2, trackIndex);
	    			} else {
	    				requestWriteSettingsPermission(2, trackIndex);
	    			}
	        	}
	            break;
	        case 3:
	        	if (alarmEnabled) {
	    			if (canWriteSettings()) {
	    				handleRingtoneRequest(3, trackIndex);
	    			} else {
	    				requestWriteSettingsPermission(3, trackIndex);
	    			}
	        	}
	            break;
	        // Shares the selected track's now-playing text, not the one playing.
	        case 4:
	        	if (shareEnabled) {
					intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
	                        String text = buildNowPlayingText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
	        	}
	            break;
	        // Storing the item and showing the progress dialog makes onPrepareDialog start the
	        // fetch for this track.
	        case 6:
	        	if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
	    		break;
	        // Download-and-play applies only to downloadable, non-stream items. The download
	        // carries a PendingIntent for a play request of this track, plus one that reloads the
	        // saved playlist.
	        case 11:
	        	if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
	            	if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist list = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.fenvanix.texasusa.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
						if (list != null) {
							playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_ID", list.id);
						}
						playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_MANAGER_PREFIX",
								Radio110968_PlaylistManager.getActionPrefix());
						if ((title != null) && (!title.isEmpty())) {
							playIntent.putExtra("com.fenvanix.texasusa.extra.TITLE", title);
						}
						Intent loadIntent = Radio110968_PlaylistManager.createLoadIntent(this, "Radio110968_playlist.json");
						// PendingIntents with equal intents match only when their request codes
						// are also equal, so separate codes are drawn for the load and the play
						// intents.
						playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
		            	if (pendingPlay != null) {
			            	// When bound, the cache is called directly; otherwise the cache
			            	// service is started with the same request as intent extras.
			            	if (audioCacheService != null) {
			            		audioCacheService.download(audioItem.uri, false, true, pendingPlay);
			            	} else {
			            		intent = new Intent(
			            				"com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			            		intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
			            		intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", true);
			            		intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY_INTENT", pendingPlay);
			            		startService(intent);
			            	}
				    		getEventName();
				    		getActivityTitleForAnalytics();
		            	} else {
		            		Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
		            	}
	    			}
	    		}
	    		break;
	        // Queues a download without auto-play, directly or by starting the cache service.
	        case 12:
	        	if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
		            	if (audioCacheService != null) {
		            		audioCacheService.enqueueDownload(audioItem.uri);
		            	} else {
		            		intent = new Intent(
		            				"com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		            		intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
		            		intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", false);
		            		startService(intent);
		            	}
					}
	    		}
	            break;
	        // Cancel works only when bound to the cache; no intent fallback is sent.
	        case 13:
	        	if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
		        		audioCacheService.cancelDownload(audioItem.uri);
					}
		    	}
	        	break;
	        case 14:
	        case 15:
	  	    	playTrackAt(trackIndex);
	    		getEventName();
	    		getActivityTitleForAnalytics();
	    		break;
	        // Pause and stop apply only when the service holds this playlist and this track is its
	        // current one, so a menu on another row does nothing.
	        case 16:
	        	if ((audioService != null) && (playlist != null)
	        			&& (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
	    		break;
	        case 17:
				if ((audioService != null) && (playlist != null)
						&& (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
	       		break;
	        // Resetting rewinds the service when this is its current track and zeroes the cached
	        // progress for the track's URI. The list is redrawn only if something changed.
	        case 18:
	        	if ((audioService != null) && (playlist != null)) {
	        		boolean changed = false;
					if ((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
			        	if (audioCacheService != null) {
			        		audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						}
			        	changed = true;
					} else if (audioCacheService != null) {
			        	audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
			        	changed = true;
					}
					if (changed) {
		        	    RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        		if (adapter != null) {
		        	    	adapter.notifyDataSetChanged();
		        		}
					}
	    		}
	            break;
	        // Deletes the cached file, directly or through a DELETE intent to the cache service.
	        case 19:
	        	if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
			        	if (audioCacheService != null) {
			        		audioCacheService.deleteCachedFile(audioItem.uri);
			        	} else {
			        		intent = new Intent(
			        				"com.fenvanix.texasusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			        		intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
			        		startService(intent);
			        	}
		        	}
		    	}
	            break;
		    default:
		    	result = super.onContextItemSelected(item);
		    	break;
		    	}
		} else {
	    	// An item id of -1 carries no track, so the superclass handles it.
	    	result = super.onContextItemSelected(item);
	    }
		return result;
    }
	
	/**
	 * Click handler for audio item list; plays the clicked track
	 * @param position the list item clicked
	 */
    @Override
    public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
    
    @Override public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Every entry uses the position as its item id and an action number as its group id, which
		// onContextItemSelected switches on.
		if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem current = playlist.getItem(position);
			if (current != null) {
				menu.setHeaderTitle(current.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, matching the check in setRingtoneForType.
			if ((ringtoneEnabled) && (hasTelephony())){
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// Download, cancel and delete are offered only for downloadable items that are not
			// live streams.
			if ((current != null) && current.isDownloadable() && !current.type.isLiveStream()) {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(19, position, 0, R.string.audio_context_menu_delete);
			}
		}
	}
	
	/*
	 * AudioActivity
	 */
	
    /**
     * A Receiver for Receiving All Broadcasts from the AudioService
     */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this activity's playlist, so another
			// screen's playback does not change these controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.fenvanix.texasusa.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.fenvanix.texasusa.extra.STATE");
				intent.getIntExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
				// Preparing shows the pause button, stops any blink and resets the seek bar and
				// time to zero before playback starts.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
    				updatePlayPauseButtons(true);
					if ((blinkTask != null) && (timeCurrentView != null)) {
						blinkTask.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
	        		if (seekBar != null) {
	        			seekBar.setProgress(0);
	        		}
	    			setTimeText("0:00");
	                break;
				// Stopped resets the position and buttons. The title is blanked unless it already
				// shows the no-track text.
				case Stopped:
			        if (seekBar == null) {
			        	seekBar = (SeekBar) findViewById(R.id.seekbar);
			        }
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
	            	updatePlayPauseButtons(false);
					if ((blinkTask != null) && (timeCurrentView != null)) {
						blinkTask.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle("");
					}
	            	break;
				case Playing:
	    			refreshPlaybackUi();
	    			updatePlayPauseButtons(true);
					if ((blinkTask != null) && (timeCurrentView != null)) {
						blinkTask.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
	                break;
				// Paused starts the blink, which flashes the time text until playing resumes or
				// playback stops.
				case Paused:
	    			updatePlayPauseButtons(false);
					if (blinkTask != null) {
						blinkTask.start();
					}
	                break;
				default:
					break;
	            }
	    		// Update all visible list items to reflect the change
	    	    RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    		if (adapter != null) {
	    			adapter.notifyDataSetChanged();
	    		}
            } else if ("com.fenvanix.texasusa.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is updated only when it is cached; otherwise only the time text
				// changes.
				if (seekBar != null) {
	                int position = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
	                seekBar.setProgress(position);
	                setTimeText(toTime(position));
		        } else {
		        	int position = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
		    		setTimeText(toTime(position));
		        }
            } else if ("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenvanix.texasusa.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. While the service is stopped, other text
                // is blanked unless the title already shows no-track text.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.fenvanix.texasusa.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.fenvanix.texasusa.broadcast.ERROR".equals(action)) {
                String errorMessage
                        = intent.getStringExtra("com.fenvanix.texasusa.extra.ERROR_MESSAGE");
                // Errors replace the track title when a message is present.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
		}
	}

    /*
	 * AudioCacheServiceReceiver
	 */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

    /*
	 * SetRingtoneReceiver
	 */
    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenvanix.texasusa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
	}

    /*
	 * PlaylistManagerReceiver
	 */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // syncQueue is computed before the playlist field is replaced, so it compares against
            // the old playlist: true when the service has no playlist or holds one matching it.
            if ("com.fenvanix.texasusa.Radio110968.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	boolean syncQueue = ((audioService != null) && 
            			((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist))));
            	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            	// Read before the new playlist is assigned, so shuffle carries over from the old
            	// playlist or the service; repeat is reset to OFF.
            	Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio110968_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// The freshly loaded playlist is saved back through the manager.
					savePlaylist();
                    if (syncQueue) {
	                    audioService.setPlaylist(playlist);
	                    audioService.playerType = 3;
                    }
	    			refreshPlaybackUi();
					// If the service is paused on this playlist, the time blink resumes.
					if ((audioService != null) && isPlayingThisPlaylist()
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
	        } else if ("com.fenvanix.texasusa.Radio110968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	        	expandPlaylist();
            } else if ("com.fenvanix.texasusa.Radio110968.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded playlist. No save follows here because the expand
                // request asks the manager to save after expanding.
                boolean syncQueue = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist))));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio110968_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
                    if (syncQueue) {
	                    audioService.setPlaylist(playlist);
	                    audioService.playerType = 3;
                    }
    			}
               	// The spinner is hidden even if the manager had no playlist to hand over.
               	hideRefreshProgress();
            } else if ("com.fenvanix.texasusa.Radio110968.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenvanix.texasusa.Radio110968.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
		            // Only an expansion error affects the UI, by hiding the refresh spinner.
		            switch (playlistStatus) {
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

	/**
	 * Moves the service's playlist state onto a newly loaded playlist
	 * @param newPlaylist the loaded playlist
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Moves the service's current track and playback state onto a newly loaded playlist when
		// the two describe the same list, then hands the new playlist to the service.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist queue = audioService.getPlaylist();
			if (queue != null) {
				Playlist.prepare();
				if (queue != newPlaylist) {
					// A non-matching service queue stays untouched: the method returns without
					// calling setPlaylist.
					if (!queue.matches(newPlaylist)) {
						return;
					}
					// The queue's index is kept when its item is still the service's current item.
					// Otherwise the service's current item is looked up in the new playlist, first
					// as an item and then by URI; for example, an item at index 4 in the old queue
					// and index 2 in the new one gives 2.
					int trackIndex = queue.getCurrentIndex();
					if ((trackIndex == -1) ||
							(!AudioItem.areSame(queue.getItem(trackIndex), audioService.getCurrentItem()))) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves the new playlist's cursor as
					// loaded.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// When the service has no queue, the new playlist is handed over with no state copied.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

    /*
	 * AudioServiceConnection
	 */ 
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
	    /*
	     * Called by the system when the service is connected to this activity.
	     * Retrieves the bound service from the Binder that is passed as a parameter.
	     */
		@Override 
		public void onServiceConnected (ComponentName name, IBinder binder) {
			// Record service and flag that we're bound
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			// From here on audioService can be used, and refreshPlaybackUi now has a service to
			// read.
			serviceBound = true;
			// Update the UI
			refreshPlaybackUi();
			// Start blinking as needed
			if ((audioService != null) && isPlayingThisPlaylist()
					&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
	            if (blinkTask != null) {
					blinkTask.start();
				}
			}
            // Set the playlist and options from the service
            if ((playlist != null) && (audioService != null)) {
                Playlist newPlaylist = audioService.getPlaylist();
                if ((newPlaylist != null) && (newPlaylist.size() != 0)) {
                    if (playlist.matches(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// Synchronize the adapter
	                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	                    if (adapter != null) {
		                    adapter.setPlaylist(newPlaylist);
	                    }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
					audioService.setAutoPlay(false);
                }
                // Auto-play is allowed only when the service is stopped, or paused on a different
                // playlist, so it never interrupts this playlist's playback.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit track from the intent wins. Otherwise a pending launch plays track
                // 0. Both flags are cleared so this runs once; for example, AutoPlayTrack 3 with
                // the service stopped plays index 3.
                if (autoPlayTrack >= 0) {
	        		if (canAutoPlay) {
	        		    playTrackAt(autoPlayTrack);
	        		}
	        		autoPlayTrack = -1;
	        		autoPlayPending = false;
	        	} else if (!autoPlayPending) {
	        		return;
	        	} else {
	        		if (canAutoPlay) {
	        		    playTrackAt(0);
	        		}
	        		autoPlayPending = false;
	        	}
	        }
		}

	    /*
	     * Called by the system when the service is disconnected from this activity.
	     */
		@Override 
		public void onServiceDisconnected(ComponentName name) {
			// Indicate service is disconnected
			serviceBound = false;
		}
	};

    /*
	 * CacheServiceConnection
	 */ 
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
	    /*
	     * Called by the system when the service is connected to this activity.
	     * Retrieves the bound service from the Binder that is passed as a parameter.
	     */
		@Override 
		public void onServiceConnected (ComponentName name, IBinder binder) {
			// Record service and flag that we're bound
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            // The shared cache is selected before this activity's cache file is loaded, and the
            // sync task then reconciles it with the playlist.
            cacheBound = true;
			// Select and load the audio caches
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadCache("Radio110968_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference, so it must be
            // set before execute.
            cacheSyncTask.activity = Radio110968.this;
            cacheSyncTask.execute();
		}

	    /*
	     * Called by the system when the service is disconnected from this activity.
	     */
		@Override 
		public void onServiceDisconnected(ComponentName name) {
			// Indicate service is disconnected
			cacheBound = false;
			cacheConnectionState = null;
		}
	};

	/*
	 * Playback helper classes
	 */
	private void refreshPlaybackUi() {
		// Nothing changes unless the service holds this playlist.
		if ((audioService != null) && (isPlayingThisPlaylist())) {
			if(audioService.isActive()) {
				// The title is read from the service only when the view is not cached, which
				// happens after onStop or playTrackAt.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				// -1 means no position is known and shows as 0:00.
				if (seekPosition != -1) {
					setTimeText(toTime(seekPosition));
				} else {
					setTimeText("0:00");
				}
				// Removing before posting keeps one pending progress update at a time, at a
				// one-second delay.
				if (audioService.isPlaying() && (timeCurrentView != null)) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			// Buttons follow the service's playing state even when it is inactive.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}		

	/*
	 * Internal Helper classes
	 */
	private BlinkTimer blinkTask = new BlinkTimer(
		new Runnable() {
			// Each tick flips the time text between visible and invisible, so it flashes while
			// paused.
			public void run() {
				if (timeCurrentView != null) {
		        	timeCurrentView.setVisibility(progressBlinkState ? View.VISIBLE : View.INVISIBLE);
		        	progressBlinkState = !progressBlinkState;
				}
			}
		});

	private Runnable progressUpdater = new Runnable() {
		public void run() {
            // Reschedules itself every second while the service is playing and stops when it is
            // not. A position of -1 shows 0:00.
            if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(toTime(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// Without a cached seek bar only the time text is updated, and the next tick
					// is posted on the time view.
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(toTime(seekPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
            }
		}
	};

	private static String toTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Get the shared preferences
	 * @return the SharedPreferences object to use 
	 */
	private SharedPreferences getPrefs() {
		// A named file shared by every component that uses this name, unlike getPreferences, which
		// is per activity.
		return getSharedPreferences("com.fenvanix.texasusa.AudioActivity", Context.MODE_PRIVATE);
	}		

	private Playlist.ShuffleMode getPlaylistMode() {
		// Precedence is the activity's playlist, then the service's mode, then SEQUENTIAL.
		Playlist.ShuffleMode result = null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}		

	/**
	 * Saves the list position and playback state
	 */
	private void savePlaylistState() {
        if (layoutManager != null) {
			// The first fully visible row is saved, with NO_POSITION stored as 0;
			// refreshPlaylistView scrolls back to it. The file comes from getPreferences, so it
			// belongs to this activity alone.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				// We need an Editor object to make preference changes
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					// Save selection
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						// The player state and cursor are written only when a playlist exists.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// Commit the edits!
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Determines if the current playlist is playing
	 * @return true if this playlist is playing
	 */
	private boolean isPlayingThisPlaylist() {
		// True whenever the service's playlist matches this one, whatever the playback state,
		// including stopped or paused.
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Checks whether the cached file for the given name exists
	 * @param fileName the cached file name
	 * @return true if the file exists
	 */
	private boolean isCachedFileValid(String fileName) {
		// Null or empty names, or an unbound cache, count as not valid. Otherwise the file at the
		// cache's path must exist.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

    /**
     * Checks permission to write to system settings
     * @return true if the requested permission(s) are available
     */
    @TargetApi(23)
    private boolean canWriteSettings() {
        // Below API 23 the write-settings permission is granted at install, so this is always true
        // there.
        int sdk = Build.VERSION.SDK_INT;
        return sdk < Build.VERSION_CODES.M ? true : Settings.System.canWrite(this);
    }
    
    /**
     * Checks whether the device has telephony
     * @return true if a phone type is present or unknown
     */
    private boolean hasTelephony() {
		// If the telephony service is missing the device is assumed to have telephony; only
		// PHONE_TYPE_NONE gives false.
		boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
    	return result;
	}

	/**
	 * Updates the refresh progress indicator 
	 */
	private void updateRefreshProgress() {
		// Expanding the action view shows the spinner. Without the menu item yet, the request is
		// remembered for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		   	progressStartPending = false;
	   	} else {
			progressStartPending = true;
	   	}
	}
	
	/**
	 * Hides the refresh progress indicator 
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
	   	}
		progressStartPending = false;
	}

    private void playTrackAt(int trackIndex) {
        // The cursor moves before the adapter lookup, so it has already changed even when no item
        // is found and nothing plays.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem toPlay = (adapter == null) ? null : (AudioItem) adapter.getItem(trackIndex);
        if (toPlay == null) {
            return;
        }
        // The service receives this playlist and auto-play is turned off before the play intent is
        // sent with the index.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
			audioService.setAutoPlay(false);
            // Ask the service to play the track at the given index
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached view makes refreshPlaybackUi read the new title from the
            // service.
            trackTitleView = null;
            // If not bound, the same play intent is used to bind, and onServiceConnected then
            // refreshes the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

    private void setTrackTitle(String title) {
		// The text is kept in statusText even without a view, so onSaveInstanceState can store it
		// and onCreate reapply it.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Expands the playlist
	 */
	private void expandPlaylist() {
		// Create a playlist manager intent
		Intent intent = new Intent(
				"com.fenvanix.texasusa.Radio110968.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), Radio110968_PlaylistManager.class);
		// Build the playlist that will be expanded
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // An expander with no tracks becomes the manager's current playlist. The manager fills it
        // from the resource arrays named in the extras, saves it, then broadcasts
        // PLAYLIST_EXPANDED.
        expander.path = "Radio110968/radio_playlist_481928_504518_110968";
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
        Radio110968_PlaylistManager.setCurrentPlaylist(expander.build());
        // Set parameters
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio110968_track_files);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio110968_track_titles);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio110968_track_descriptions);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio110968_track_types);
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110968_playlist.json");
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
		// Starts the spinner; PlaylistManagerReceiver hides it on PLAYLIST_EXPANDED or an
		// expansion error.
		updateRefreshProgress();
	}

	/**
	 * Saves the playlist
	 */
	private void savePlaylist() {
		// Create a playlist manager intent
        Intent intent = new Intent(
                "com.fenvanix.texasusa.Radio110968.PlaylistManager.action.SAVE", null, 
    			this, Radio110968_PlaylistManager.class);
		// Set parameters
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110968_playlist.json");
        // The playlist reaches the manager through its static current-playlist slot, not through
        // the intent, so it is set before the service starts.
        Radio110968_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}

	/**
	 * Shows the playlist in the list view and starts auto-play if requested
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once and then only given the new playlist, which keeps the list's
		// scroll state.
		if (recyclerView.getAdapter() == null) {
	    	recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio110968));
		} else {
	    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	    	if (adapter != null) {
				adapter.setPlaylist(playlist);
	    	}
		}
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
			// Scrolls to the row saved by savePlaylistState, or row 0.
			int listIndex = settings.getInt("listIndex", 0);
	        if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Auto-play a track if requested
		if (playlist == null) {
			return;
		}

        if (audioService == null) {
			return;
		}

        // Same rule as onServiceConnected: play only when the service is stopped, or paused on
        // another playlist. An explicit track is used first, else track 0 when a launch is
        // pending.
        if (autoPlayTrack >= 0) {
    		boolean syncQueue = playlist.matches(audioService.getPlaylist());
			if ((audioService.isStopped()) || ((audioService.isPaused()) && (!syncQueue))) {
				playTrackAt(autoPlayTrack);
        	}
        	autoPlayTrack = -1;
		} else if (!autoPlayPending) {
	        return;
		} else {
    		boolean syncQueue = playlist.matches(audioService.getPlaylist());
			if ((audioService.isStopped()) || ((audioService.isPaused()) && (!syncQueue))) {
				playTrackAt(0);
        	}
		}
		autoPlayPending = false;
	}

    /**
     * Sets the ringtone for the track at the given position
     * @param trackIndex the index of the track to set
     * @param ringtoneType the type of ringtone to set
     */
    private void setRingtoneForType(int trackIndex, int ringtoneType) {
        // External storage must be mounted. Otherwise the user is told the chosen sound type
        // cannot be set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	        Playlist list = playlist;
	        if (list != null) {
		        AudioItem audioItem = list.isValidIndex(trackIndex) ? list.getItem(trackIndex) : null;
				if (audioItem != null) {
					// Live streams cannot become ringtones; the message names the chosen type.
					if (audioItem.type.isLiveStream()) {
			            String typeString = getRingtoneTypeName(ringtoneType);
			            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeString), Toast.LENGTH_LONG).show();
			            return;
					}
					// Only the phone ringtone needs telephony; notification and alarm sounds are
					// still allowed.
					if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
				    // Launch intent to set ringtone
			        Intent intent = new Intent(this, SetRingtoneService.class);
			        intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_ITEM", audioItem);
			        intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_FOLDER", list.folder);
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
        String typeString = getRingtoneTypeName(ringtoneType);
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeString), Toast.LENGTH_LONG).show();
    }

    /**
     * Returns a string representing the ringtone type to assist with messaging
     * @param ringtoneType the type of ringtone, one of RingtoneManager.TYPE_*
     * @return the string
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int codeId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                codeId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                codeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                codeId = R.string.ringtone;
                break;
            default:
                // Only the three RingtoneManager types used here are accepted; any other value
                // throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(codeId);
    }
	
	/*
	 * Synchronizes the cache states with the playlist and the player
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by the creator before execute; every playlist and service read goes through this
		 * reference.
		 */
		Radio110968 activity;
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = activity.playlist;
			boolean result = false;
			// Reconciles the cache's records with files on disk and with the player. It needs a
			// playlist and a bound cache, and returns true when any record changed.
			if ((list != null) && (activity.audioCacheService != null)) {
				boolean storageAvailable = NetworkState.isExternalStorageAvailable();
				boolean onWiFi = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
		            boolean forActive = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service holds another playlist, AudioItem.empty() is compared
					// instead, so no item counts as current.
					AudioItem current = (forActive) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; (i < count) && (!isCancelled()); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String itemUri = item.uri;
						boolean isCurrent = item.isSameAs(current);
						if (activity.audioCacheService.hasItem(itemUri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
							// A record marked downloaded whose file is missing, or whose storage
							// is unavailable, is marked not downloaded.
							if (cacheItem.downloaded) {
								// A cached entry whose file is missing, or whose storage is not
								// available, is marked as not cached.
								if (!(storageAvailable && activity.isCachedFileValid(cacheItem.fileName))) {
									activity.audioCacheService.setItemDownloaded(itemUri, false);
									result = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (storageAvailable && activity.isCachedFileValid(cacheItem.fileName)) {
									activity.audioCacheService.setItemDownloaded(itemUri, true);
								} else {
									activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
								}
								result = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued items are enqueued again when downloading is allowed, as long
							// as they are downloadable non-streams.
							if (onWiFi && (cacheState == CacheItem.CacheState.QUEUED)) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.enqueueDownload(item.uri);
								}
							} else if (((cacheState == CacheItem.CacheState.PLAYING) ||
									(cacheState == CacheItem.CacheState.STREAMING)) && ((!forActive) || (!isCurrent))) {
								activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
								result = true;
							}
						}
						// The current track gets the live state: STREAMING or PLAYING while
						// playing, PAUSED when paused. When stopped its record is left alone.
						if (forActive && isCurrent) {
							CacheItem.CacheState playState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									playState = CacheItem.CacheState.STREAMING;
								} else {
									playState = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								playState = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setItemStatus(itemUri, playState);
							result = true;
						}
					}
				} else {
					// Without a bound audio service only the downloaded flags are reconciled; play
					// states are left as they are.
					int count = activity.playlist.size();
					for (int i = 0; (i < count) && (!isCancelled()); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String itemUri = item.uri;
						if (activity.audioCacheService.hasItem(itemUri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
							if (cacheItem.downloaded) {
								if (storageAvailable && activity.isCachedFileValid(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemDownloaded(itemUri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (storageAvailable && activity.isCachedFileValid(cacheItem.fileName)) {
									activity.audioCacheService.setItemDownloaded(itemUri, true);
								} else {
									activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
								}
							}
							result = true;
						}
					}
				}
			}
			// The Boolean tells onPostExecute whether anything changed.
			return new Boolean(result);
		}

		@Override
		protected final void onPostExecute(Object results) {
			boolean result = ((Boolean)results).booleanValue();
			// The list is redrawn only when records changed, the task was not cancelled and the
			// list still exists.
			if(isCancelled() || (!result) || (activity.recyclerView == null)) {
			} else {
	    	    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	    		if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

	}
	
	private boolean isNewHtml(String theHtml) {
		// Null is never new. Any other URI is new unless it equals lastBadHtml.
		return (theHtml != null) && (!theHtml.equals(lastBadHtml));
	}
}
