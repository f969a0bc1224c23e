/*
 * Shows one radio playlist in a RecyclerView with play, pause and stop controls, and drives a
 * bound AudioService by sending it action intents while an AudioCacheService tracks per-track
 * download state. onCreate either builds the playlist straight from resource arrays or asks
 * Radio110951_PlaylistManager to load or expand it; the result comes back later as a local
 * broadcast. onStart binds both services and registers three local receivers, and onStop saves,
 * unbinds and unregisters them. Playback state reaches the screen through AudioServiceReceiver
 * broadcasts and the self-rescheduling progressUpdater. Autoplay requests are kept in
 * autoPlayTrack and autoPlayPending until both the playlist and the service exist, and are then
 * consumed once by onServiceConnected or refreshList, whichever runs first.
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
 * Listens for clicks on its own playback buttons, for row clicks and for row context-menu creation
 * from PlaylistAdapter. Context menu items carry the row position as their item id and the action
 * as their group id, so onCreateItemContextMenu and onContextItemSelected must agree on the group
 * numbers.
 */
public class Radio110951 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean			defaultEnabled = true;
	/**
	 * Static, so every instance shares one helper; isParentReachable asks it whether a parent
	 * screen can be reached for the "material" style.
	 */
	private static AndromoActivity.NavigationHelper	parentChecker = new AndromoActivity.NavigationHelper();
	
	private LocalBroadcastManager	localBroadcastManager;
	private AudioServiceReceiver	audioServiceReceiver;
	private SetRingtoneReceiver		setRingtoneReceiver;
	private PlaylistManagerReceiver	playlistManagerReceiver;
	private CacheSyncTask			cacheSyncTask;
	
	// Track information dialog
	//////////////////////////////////////////////////////////
	private View		trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the live
	 * ScrollView, and onPrepareDialog restores it with a posted scrollTo once the dialog is laid
	 * out.
	 */
	int 				trackInfoScrollY;
	/**
	 * These trackInfo strings are the content of dialog 2. showTrackInfo fills them,
	 * onPrepareDialog shows them, and they survive recreation through the saved-instance bundle.
	 */
	String				trackInfoTitle;
	String				trackInfoAlbum;
	String				trackInfoArtist;
	String				trackInfoYear;
	String				trackInfoShoutcast;
	String				trackInfoDescription;
	/**
	 * Item whose details are being fetched while progress dialog 3 is up. It is non-null only
	 * during a fetch and is saved as a Parcelable, so a recreated activity restarts the fetch.
	 */
	AudioItem			pendingItem;
	/**
	 * Running info task. The progress dialog's cancel listener and onDestroy cancel it;
	 * showTrackInfo clears it once a result arrives.
	 */
	TrackInfoTask	trackInfoTask;
	/**
	 * hasChangedHtml compares live-stream URLs against this value; a matching URL skips the
	 * stream-info fetch and shows empty info instead. It is restored from the bundle key
	 * "LastBad7Html".
	 */
	volatile String		lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that the playlist manager must expand. It
	 * gates saving in onStop, reloading in onRestart and the refresh menu action.
	 */
	private boolean		playlistExpandable;
	/**
	 * Set only on a fresh start that did not come from a notification. It asks for track 0 to play
	 * once the service and playlist are both ready.
	 */
	private boolean		autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean		configurationChanging;
	protected RecyclerView		recyclerView;
	protected LinearLayoutManager	layoutManager;
	/**
	 * Non-null only while the options menu contains the refresh item. updateRefreshState expands
	 * its action view to show progress, and hideRefreshSpinner collapses it.
	 */
	private MenuItem			refreshMenuItem;
	/**
	 * Remembers that refresh progress was asked for before the options menu existed.
	 * onCreateOptionsMenu replays it through updateRefreshState.
	 */
	private boolean				progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
	 */
	private boolean				needRefreshAction;
	boolean						showingTrackInfo;
	/**
	 * Activity's playlist. When it matches the service's playlist it is replaced by the service's
	 * instance, so both share one current index and one shuffle/repeat state.
	 */
	private Playlist			playlist;
	private CacheServiceHolder		cacheHelper;
	
	// Toolbar
	//////////////////////////////////////////////////////////
	private int			toolbarColor;
	/**
	 * -1 means not resolved yet; onCreate fills it from AppUtils.getAccentColor before it is
	 * passed to AppUtils.getAppName.
	 */
	int 				accentColor = -1;
	
	// onActivityResult request codes
	//////////////////////////////////////////////////////////
	private static final int	ACTIVITY_RESULT_SET_NOTIFICATION_SOUND	= 50;
	
	/**
	 * These three request codes go to the runtime WRITE_EXTERNAL_STORAGE permission request. Kept
	 * in permissionRequestCode, they also choose which sound type setRingtone sets once access is
	 * granted.
	 */
	private static final int	WRITE_EXTERNAL_STORAGE_SET_RINGTONE			= 1;
	private static final int	WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND	= 2;
	private static final int	WRITE_EXTERNAL_STORAGE_SET_ALARM_SOUND		= 3;
	
	/**
	 * Code and row of a sound request waiting on a permission. They are held across the system
	 * settings screen and the permission dialogs, and -1 means nothing is pending.
	 */
	private int					permissionRequestCode		= -1;
	private int					permissionRequestPosition	= -1;
	
// The audio player that we are using now - streaming or local
private PlayerType	playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by showMessage, so a new message replaces the text of the one showing
	 * instead of queuing another.
	 */
	private Toast	toast = null;

	// Optional context menu items
	//////////////////////////////////////////////////////////
	private boolean	ringtoneEnabled = false;
	/**
	 * These flags gate both the optional context menu entries and their handlers in
	 * onContextItemSelected.
	 */
	private boolean	notificationSoundEnabled = false;
	private boolean	alarmSoundEnabled = false;
	
	/**
	 * shareEnabled gates the per-row share entry; shareActionVisible keeps the toolbar share
	 * action shown as an always-visible icon.
	 */
	private boolean	shareEnabled = true;
	private boolean	shareActionVisible = true;

	/**
	 * Translucent white in ARGB, used until applyToolbarColor resolves colors from the toolbar
	 * theme or the toolbar swatch.
	 */
	private int		resolvedColor = 0xdfffffff;
	private int		tintColor = 0xdfffffff;
	/**
	 * Blink phase: each blinker tick shows the time view when true, hides it when false, then
	 * flips.
	 */
	private boolean	progressVisible = false;
	
	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int			rotation = -1;
	
	// Autoplay
	//////////////////////////////////////////////////////////
	private int			autoPlayTrack = -1;
	
	/**
	 * serviceBindRequested stops onStart from binding a second time while a bind is still waiting
	 * for onServiceConnected; onStop clears both flags after unbinding.
	 */
	private AudioService		audioService;
	private boolean				serviceBound = false;
	private boolean				serviceBindRequested = false;
	
	private AudioCacheService	audioCacheService;
	private boolean				cacheBound;
	
	/**
	 * These views are looked up lazily and set back to null in onStop, so the next use finds them
	 * again; statusText keeps the last title text even when the view is missing.
	 */
	private SeekBar					seekBar;
	private TextView				currentTimeView;
	private TextView				trackTitleView;
	private ImageButton				playButton;
	private ImageButton				pauseButton;
	private ImageButton				stopButton;
	private String					statusText;
	
	
	/**
	 * Connection to AudioService. On connect it refreshes the controls, shares the playlist with
	 * the service and consumes any pending autoplay.
	 */
	private ServiceConnection	playerConnection =
			new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName className) {
			
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// We've bound to AudioService, cast the IBinder and get service instance
			ServiceBinder binder = (ServiceBinder)service;
			// The binder holds a reference whose get() may yield null, which is why every later
			// use checks audioService.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			
			// Playing, paused or stopped state is shown first; a paused session of this playlist
			// restarts the blinking time.
			refreshPlaybackUi();
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks takes over this playlist. A service already holding a
				// matching playlist keeps its own instance, and the activity and adapter adopt it
				// so the current index and state stay shared.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter =
								(PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
			
				// Autoplay never interrupts playback: it proceeds only when the service is
				// stopped, or paused on a different playlist. For example, paused on this same
				// playlist gives canAutoPlay false, so nothing restarts.
				boolean	sameAudioStream = playlist.matches(audioService.getPlaylist());
				boolean	canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !sameAudioStream);
				// Both autoplay flags are cleared whether or not playback started, so autoplay is
				// attempted at most once per fresh start.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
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
	};
	

	/**
	 * Connection to AudioCacheService, which holds download and playback marks for each track URI.
	 */
	private ServiceConnection	cacheConnection =
			new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName className) {

			cacheBound = false;
			cacheHelper = null;
		}

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			
			// The shared cache is selected before this screen's own cache file is loaded.
			// CacheSyncTask then reconciles those entries with the files on disk and with the
			// player.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadCache("Radio110951_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.radio = Radio110951.this;
			cacheSyncTask.execute();
		}
	};
	
	/**
	 * This Runnable toggles the visibility of the play time text view,
	 * making it blink while playback is paused.
	 */
	private BlinkTimer	blinker = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			// Runs on each blinker tick while playback is paused.
			if (currentTimeView != null) {
				if (progressVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				progressVisible = !progressVisible;
			}
		}
	});
	
	/**
	 * This Runnable keeps the play time and the seek bar's progress display
	 * updated during playback. Since it isn't necessary to update the display
	 * as often as processor time allows, this runnable is posted with a delay
	 * of 1 second on its host view.
	 */
	private Runnable	progressUpdater = new Runnable() {

		@Override
		public void run() {
			// Rescheduled only while the service reports playing, so the loop ends by itself on
			// pause or stop. A position of -1 means unknown and shows as "0:00"; the seek bar is
			// posted on when present, otherwise the time view.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						// The unknown position -1 is passed to the seek bar unchanged; only the
						// text is replaced.
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
		
					// Do we continue updating as long as the player is playing?
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTime(TimeFormatter.format(position));
					} else {
						setCurrentTime("0:00");
					}
					
					// Do we continue updating as long as the player is playing?
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here touch
	 * views safely from task callbacks.
	 */
	private final Handler	handler = new Handler();
	
	
	// ItemClickListener
	//////////////////////////////////////////////////////////

	@Override
	public void onItemClick(int position) {

		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		
		playTrack(position);
		buildEventName();
		getActivityTitleForAnalytics();
	}
	

	// ContextMenuListener
	//////////////////////////////////////////////////////////

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Only valid track positions get a context menu
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
        	menu.setHeaderTitle(item.title);
			menu.add(6,	position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
        
        // The ringtone entry also needs telephony hardware; see isPhoneCapable.
        if (ringtoneEnabled && isPhoneCapable()) {
			menu.add(1,	position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundEnabled) {
        	menu.add(2,	position, 0, R.string.audio_context_menu_notification_sound);
        }
        
        if (alarmSoundEnabled) {
			menu.add(3,	position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
        	menu.add(4,	position, 0, R.string.audio_context_menu_share);
        }

        // Download entries appear only for downloadable items that are not live streams;
        // onContextItemSelected checks these conditions again.
        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
	}
	

	// AndromoBaseActivity
	///////////////////////////////////////////////////////
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio110951_activity_title);
	}

	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	
	@Override
	public String[] getParentClassNamesArray() {

		// The possible parent screens come from a string array resource of class names.
		String[] parents = getResources().getStringArray(R.array.activity_000_classes);

		return parents;
	}
	
	
	@Override
	public void onDelayedAdLoad() {
		
		super.onDelayedAdLoad();
		// Reloads the content ad into the same container that onCreate filled.
		LinearLayout	linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

		AdManager.loadContentAd(this, linearLayout);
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	
	// Activity stuff
	/////////////////////////////////////////////////////////

	private String describeTrack(AudioItem item) {
		
		String describedItem = "";
		
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				// Create the album/artist/year line for the end of the track title
				String description = "";
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = ((album != null) && (album.length() > 0));
				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveYear = ((year != null) && (year.length() > 0));
				if (haveAlbum || haveArtist || haveYear) {
					description += " (";
					if (haveAlbum) {
						description += album;
						if (haveArtist) {
							description += ", " + artist;
						}
						if (haveYear) {
							description += ", " + year;
						}
					} else {
						if (haveArtist) {
							description += artist;
							if (haveYear) {
								description += ", " + year;
							}
						} else {
							if (haveYear) {
								description += year;
							}
						}
					}
					description += ")";
				}
				title += description;
				
				// Append the track's address for the end of the track title
				if (item.hasLink()) {
					if (title.length() > 0) {
						title += " ";
					}
					
					title += item.uri;
				}
				describedItem = title;
			} else {
				String fromUri = item.uri;
				if ((fromUri != null) && (fromUri.length() > 0)) {
					describedItem = item.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, describedItem);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode) {
		case ACTIVITY_RESULT_SET_NOTIFICATION_SOUND:
			if (canWriteSettings()) {
				if ((permissionRequestCode != -1) && (permissionRequestPosition != -1)) {
					setSoundWithPermission(permissionRequestCode, permissionRequestPosition);
				}
			} else {
				permissionRequestCode = -1;
				permissionRequestPosition = -1;
			}
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
	}
	
	
	/**
	 * Handles the control buttons. Prev and next go to the service only while it holds this
	 * playlist; otherwise they move the local current index and redraw the rows so the highlight
	 * moves.
	 */
	@Override
	public void onClick(View view) {

		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			// Play hands the playlist to the service first, then sends the play action with the
			// current index, or 0 when there is no playlist, and the same player type 3 written to
			// playerType.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent	intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
				startService(intent);
				buildEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this,
						audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Each tap toggles between sequential and shuffle, sets both playlists, stores the
			// mode and shows a short message.
			if (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap moves the repeat mode one step: OFF to ONE_TRACK to ALL_TRACKS and back to
			// OFF. A missing playlist or mode counts as OFF.
			Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null))
					? playlist.repeatMode
					: Playlist.RepeatMode.OFF;
			switch (repeatMode) {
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
	
	
	/**
	 * Sets up the views, restores dialog and refresh state, then gets the playlist in one of three
	 * ways. If the manager is already busy, its broadcast supplies the playlist. An expandable
	 * playlist is loaded through the manager. Otherwise it is built synchronously from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio110951_activity_title);

		// Inflates the radio controls into the stub. An inflated id of -1 (View.NO_ID) leaves the
		// inflated root with the id from its own layout.
		ViewStub	stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View stubResult = stub.inflate();
			if (stubResult == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppUtils.getAccentColor(this);
		}
        
		boolean	restoringTrackInfo = false;
		// Restores everything onSaveInstanceState wrote. A pending info fetch or an open info
		// dialog marks the track info as being restored, which changes the maximum age used for
		// loading below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState
					.getString("LastBad7Html");
			pendingItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		
		// Autoplay on a fresh start, unless we were started from a notification
		Intent	intent = getIntent();
		boolean	fromNotification = false;
		if (intent != null) {
			// The autoplay row is read only on a fresh start, so recreating the activity after
			// rotation never starts playback again.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = (savedInstanceState == null) && !fromNotification;
		
		// While the manager is already loading, no second request is sent. Only a fresh start
		// works out expandability, and the spinner is shown if an expansion is running.
		if (Radio110951_PlaylistManager.isLoading(this)) {
			// Is it the first time we've been started?
			if (savedInstanceState == null) {
				playlistExpandable =
					Playlist.isExpandable(this,
						R.array.Radio110951_track_types,
						R.array.Radio110951_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if (Radio110951_PlaylistManager.isExpanding(this)) {
				updateRefreshState();
			}
		} else {
			playlistExpandable =
					Playlist.isExpandable(this,
						R.array.Radio110951_track_types,
						R.array.Radio110951_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// A maximum age of 0 is sent when the info dialog is shown or restored; otherwise
				// 24*60*60*1000 = 86,400,000 ms, one day.
				loadPlaylist((showingTrackInfo
								|| restoringTrackInfo) ? 0 : 24 * 60 * 60 * 1000);
			} else {
				// A non-expandable playlist is built synchronously from the resource arrays,
				// keeping the current shuffle mode with repeat off, and is shown at once without a
				// manager round trip.
				Playlist.PlaylistExpander	builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio110951/radio_playlist_481928_504518_110951";
				Playlist.PlaylistExpander	resourceBuilder = builder.withResources(this,
						R.array.Radio110951_track_files,
						R.array.Radio110951_track_titles,
						R.array.Radio110951_track_descriptions,
						R.array.Radio110951_track_types);
				resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = currentPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = this.getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout	linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, linearLayout);

		WindowManager	windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display			display = windowManager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		
		// -1 tells applyToolbarColor to take colors from the toolbar theme.
		applyToolbarColor(-1);
	}
	

	/**
	 * Colors the controls. The given color is used as is, except -1, which means "use the theme".
	 * So opaque white (0xFFFFFFFF, also -1) takes the theme path as well. tintColor is then
	 * derived from the theme's secondary color, or equals resolvedColor when the theme attribute
	 * is missing.
	 */
	private void applyToolbarColor(int fallbackColor) {
		if (fallbackColor == -1) {
			// If no color is given, use the toolbar theme's text color
			int textThemeResId = ThemeUtils.getThemeResId(this,
					R.attr.toolbar_theme);
			if (textThemeResId != 0) {
				resolvedColor = ThemeUtils.getForegroundColor(
						ThemeUtils.resolveColor(this, textThemeResId));
			}
		} else {
			resolvedColor = fallbackColor;
		}
		
		tintColor = resolvedColor;
		int textThemeResId = ThemeUtils.getThemeResId(this,
				R.attr.toolbar_theme);
		if (textThemeResId != 0) {
			tintColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.resolveColor(this, textThemeResId), resolvedColor);
		}
		
		// SRC_IN replaces each icon's color with resolvedColor while keeping the icon's own alpha
		// shape.
		ImageView	playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(resolvedColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView	pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(resolvedColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(resolvedColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(resolvedColor);
		}
		ImageView	stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(resolvedColor,
					PorterDuff.Mode.SRC_IN);
		}
	}
	
	
	@Override
	protected void onToolbarSwatchReady(int primaryColor,
			int textColor) {
		
		// -1 means no primary color is available, and the controls' background is left alone. The
		// text color is always passed on, where -1 again means the theme.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout	layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
	
		// Managed dialogs: 2 shows track info and 3 is the fetch progress. Each is created once
		// and reused until removeDialog; onPrepareDialog fills it on every show.
		Dialog	dialog = null;
		
		switch (id) {
		case 2:
			LayoutInflater	li = LayoutInflater.from(this);
			trackInfoView = li.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK and cancel both clear showingTrackInfo, so a recreated activity
							// does not reopen the dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;

		case 3:
			ProgressDialog	progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(
					getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the fetch and removes dialog 3, so the
					// next request builds a fresh dialog and starts a new task.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// When shown, share is forced to an always-visible icon; otherwise the share action is
		// removed from the menu.
		if (shareActionVisible) {
			// Set the share action
			MenuItem	item = menu.findItem(R.id.share);
			if (item != null) {
		        // Highlight the share action
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
        // The refresh item stays only for expandable playlists. A progress request made before the
        // menu existed is replayed here.
        if (needRefreshAction) {
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        if (progressWhenReady) {
	        	updateRefreshState();
	        }
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
	}


	@Override
	public void onDelayedAdLoadComplete() {
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		
		// Shuffle items leave handled false, so super also receives them after the mode changes.
		switch (menuItem.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
			
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			handled = true;
			break;
			
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
			
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
			
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
			
		// Saves the list position and playback state first, then asks the manager to expand again.
		// The result arrives as PLAYLIST_EXPANDED.
		case R.id.refresh:
			savePreferences();
			expandPlaylist();
			buildEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
			
		case R.id.share:
			String describedItem = "";
			// While the service is active, its now-playing text is shared, except the
			// R.string.no_track placeholder, followed by the current item's link. Otherwise the
			// playlist's current track is described. An empty result falls back to "listening to"
			// with the app name.
			if ((audioService != null) && audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0)) {
					if (!title.equals(getString(R.string.no_track))) {
						describedItem = getString(R.string.listening_to, title);
					}
				}
				
				AudioItem item = audioService.getCurrentItem();
				if ((item != null) && item.hasLink()) {
					if (describedItem.length() > 0) {
						describedItem += " ";
					}
					describedItem += item.uri;
				}
			} else {
				if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem currentTrack = playlist.getCurrentItem();
					describedItem = describeTrack(currentTrack);
				}
			}
			describedItem = (describedItem.length() == 0)
					? getString(R.string.listening_to,
							AppUtils.getAppName(this, accentColor))
					: describedItem;
			
			Intent	intent = new Intent(
						Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT,
					describedItem);
			startActivity(intent);
			handled = true;
			break;
			
		default:
			handled = false;
			break;
        }
        
		return (handled) ? handled : super.onOptionsItemSelected(menuItem);
	}

	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		
		// The item id is the row position set in onCreateItemContextMenu. Every group listed in
		// the switch returns true, including those that break out when their check fails; only
		// unknown groups reach super.
		int position = menuItem.getItemId();
		if (position != -1) {
	        AudioItem	item;
	        Intent		intent = null;
	        
	        switch (menuItem.getGroupId()) {
	        // Sound groups 1 to 3 first need write-settings access; without it the request is
	        // stored and the user is asked. Each returns true only while its feature flag is on.
	        case 1:
	            // Set ringtone
	        	if (ringtoneEnabled) {
	        		if (canWriteSettings()) {
	        			setSoundWithPermission(WRITE_EXTERNAL_STORAGE_SET_RINGTONE,
	        			    position);
	        		} else {
	        			requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_SET_RINGTONE,
	        				position);
	        		}
	        		return true;
	        	}
	            break;
	            
	        case 2:
	            // Set notification sound
	        	if (notificationSoundEnabled) {
	        		if (canWriteSettings()) {
	        			setSoundWithPermission(WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND,
	        			    position);
	        		} else {
	        			requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND,
	        				position);
	        		}
	        		return true;
	        	}
	            break;
	            
	        case 3:
	            // Set alarm sound
	        	if (alarmSoundEnabled) {
	        		if (canWriteSettings()) {
	        			setSoundWithPermission(WRITE_EXTERNAL_STORAGE_SET_ALARM_SOUND,
	        			        position);
	        		} else {
	        			requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_SET_ALARM_SOUND,
	        				position);
	        		}
	        		return true;
	        	}
	            break;
	            
	        // Shares the long-pressed row rather than the playing track; a missing item or
	        // playlist gives an error toast instead.
	        case 4:
	            // Share the selected track
				if (shareEnabled) {
					int errorResId = 0;
					String describedItem = "";
					if (playlist != null) {
				        AudioItem currentItem = playlist.getItem(position);
				        if (currentItem != null) {
							describedItem = describeTrack(currentItem);
							describedItem = (describedItem.length() == 0)
									? getString(R.string.listening_to,
												AppUtils.getAppName(this, accentColor))
									: describedItem;

					        intent = new Intent(
							        Intent.ACTION_SEND);
					        intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT,
									describedItem);
				        } else {
				        	errorResId = R.string.error_could_not_get_selected_item;
				        }
					} else {
						errorResId = R.string.error_no_playlist;
					}
					if (intent != null) {
				        startActivity(intent);
					} else {
						Toast.makeText(this, errorResId, Toast.LENGTH_LONG)
								.show();
					}
					return true;
				}
	            break;
	            
	        case 6:
	        	// Show track info dialog
				if (playlist != null) {
		            item = playlist.getItem(position);
		            if (item != null) {
		            	item.type.isLiveStream();
		            	pendingItem = item;
		            	showDialog(3);
		            }
				}
				return true;
				
	        case 11:
	        	// Download the selected track for playing when done
				if (playlist != null) {
		            item = playlist.getItem(position);
		            if ((item != null) && item.isDownloadable()) {
		            	if (!item.type.isLiveStream()) {
					        // Builds a play intent for this row and wraps it in a PendingIntent
					        // that the cache service fires when the download finishes.
					        // RequestCodes.next() gives each PendingIntent its own request code,
					        // so two downloads do not share one PendingIntent and overwrite each
					        // other's extras.
					        int requestCode = RequestCodes.next();
	
					        Playlist currentPlaylist = playlist;
				            String title = item.title;
	
							Intent			autoPlayIntent = new Intent("com.fenvanix.texasusa.audio.action.PLAY",
									null, this, AudioService.class);
				            autoPlayIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX",
				                position);
							autoPlayIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE",
									3);
				            if (currentPlaylist != null) {
				                autoPlayIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_ID",
				                        currentPlaylist.id);
				            }
				            autoPlayIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_MANAGER_PREFIX",
				            	Radio110951_PlaylistManager.getActionPrefix());
				            if ((title != null) && !title.isEmpty()) {
				                autoPlayIntent.putExtra("com.fenvanix.texasusa.extra.TITLE",
				                        title);
				            }
	
				            // Pass the service an Intent that will reload the playlist
				    		Intent loadPlaylistIntent = Radio110951_PlaylistManager.createLoadIntent(this,
					            "Radio110951_playlist.json");
				            autoPlayIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_LOAD_INTENT",
				                    PendingIntent.getService(this, RequestCodes.next(),
				                            loadPlaylistIntent, 0));
	
				            PendingIntent	pendingIntent = PendingIntent.getService(this,
				                    requestCode, autoPlayIntent, 0);
				            if (pendingIntent != null) {
					        	// A bound cache service is called directly; otherwise the same
					        	// request goes out as a DOWNLOAD intent that starts the service.
					        	if (audioCacheService != null) {
					        		audioCacheService.download(item.uri,
					        			false, true, pendingIntent);
					        	} else {
									Intent	intentService = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intentService.putExtra("com.fenvanix.texasusa.extra.FROM_URI", item.uri);
									intentService.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", true);
									intentService.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY_INTENT", pendingIntent);
		
									startService(intentService);
					        	}
								buildEventName();
								getActivityTitleForAnalytics();
				            } else {
				        		Toast.makeText(this,
				        			R.string.error_unable_to_start_audio_service,
				        			Toast.LENGTH_LONG).show();
				            }
		            	}
		            }
				}
				return true;
				
	        case 12:
	        	// Download the selected track without playing when done
				if (playlist != null) {
		            item = playlist.getItem(position);
		            if ((item != null) && item.isDownloadable()) {
		            	if (!item.type.isLiveStream()) {
		    	            // Downloads without autoplay: queued directly when bound, otherwise
		    	            // sent with AUTOPLAY false.
		    	            if (audioCacheService != null) {
					        	audioCacheService.enqueueDownload(item.uri);
					        } else {
								Intent	intentService = new Intent(
										"com.fenvanix.texasusa.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intentService.putExtra(
										"com.fenvanix.texasusa.extra.FROM_URI",
										item.uri);
								intentService.putExtra(
										"com.fenvanix.texasusa.extra.AUTOPLAY",
										false);
	
								startService(intentService);
					        }
		            	}
		            }
				}
				return true;
				
	        case 13:
	        	// Stop the download for the selected track if it is downloading
				if (playlist != null) {
					// Cancelling needs the bound cache service; without it the menu is closed with
					// nothing done.
					if (audioCacheService != null) {
			            AudioItem	selectedItem = playlist.getItem(position);
			            if (selectedItem != null) {
			            	audioCacheService.cancelDownload(selectedItem.uri);
			            }
					}
				}
				return true;
				
			case 14:
			case 15:	// Track row long-clicked
	        	playTrack(position);
				buildEventName();
				getActivityTitleForAnalytics();
	        	return true;
				
			case 16:	// Track context menu - pause selected track
				// Pause and stop act only when the service holds this playlist and the row is its
				// current track, so other rows cannot stop the playing one.
				if ((audioService != null) && (playlist != null)
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
		        	return true;
				}
				break;
				
			case 17:	// Track context menu - stop selected track
				if ((audioService != null) && (playlist != null)
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
		        	return true;
				}
				break;
				
			case 18:	// Track context menu - reset selected track
				// Clears the stored progress of the row. For the service's current track the live
				// position is also reset. Without a cache service only that current-track case
				// changes anything.
				if ((audioService != null) && (playlist != null)) {
					boolean dataChanged = false;
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(
									playlist.getUri(position),
									0);
						}
						dataChanged = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(
								playlist.getUri(position),
								0);
						dataChanged = true;
					}
					if (dataChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
				        	return true;
						}
					}
				}
				break;
				
			case 19:	// Track context menu - delete selected track
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
			        	// Deletes through the bound service, or by sending a DELETE intent that
			        	// starts it.
			        	if (audioCacheService != null) {
			        		audioCacheService.deleteCachedFile(selectedItem.uri);
				        	return true;
			        	} else {
							Intent	intentService = new Intent("com.fenvanix.texasusa.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intentService.putExtra("com.fenvanix.texasusa.extra.FROM_URI",
									selectedItem.uri);

							startService(intentService);
							return true;
			        	}
					}
				}
				break;
				
			default:
				return super.onContextItemSelected(menuItem);
			}
			
			return true;
		}
		
		return super.onContextItemSelected(menuItem);
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	protected void onDestroy() {
		// A running fetch is cancelled so its callback does not post into a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	
	@Override
	protected void onPause() {

		super.onPause();
		
		// Saves the scroll position and current track each time the screen leaves the foreground.
		savePreferences();
		configurationChanging = false;
	}

	
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		
		super.onPrepareDialog(dialogId, dialog);
	
		switch (dialogId) {
        case 2:
            // Fills each section of the info dialog: heading, divider line and text. A section is
            // shown only when its value is non-empty; a missing title shows
            // R.string.track_has_no_title.
            if (showingTrackInfo) {
            	if (trackInfoView != null) {
					TextView textView = (TextView)
									trackInfoView.findViewById(
											R.id.title_text);
					if (textView != null) {
						String displayedTitle = ((trackInfoTitle != null) &&
								(trackInfoTitle.length() > 0))
								? trackInfoTitle
								: getString(R.string.track_has_no_title);
		            	textView.setText(displayedTitle);
					}
	            	
					View	authorHeading =
							trackInfoView.findViewById(
									R.id.artist_heading);
					View	authorLine =
							trackInfoView.findViewById(
									R.id.artist_line);
					TextView artistText = (TextView)
							trackInfoView.findViewById(
									R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length()
							> 0)) {
						if (authorHeading != null) {
							authorHeading.setVisibility(View.VISIBLE);;
						}
						if (authorLine != null) {
							authorLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (authorHeading != null) {
							authorHeading.setVisibility(View.GONE);
						}
						if (authorLine != null) {
							authorLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View	albumHeading =
							trackInfoView.findViewById(
									R.id.album_heading);
					View	albumLine =
							trackInfoView.findViewById(
									R.id.album_line);
					TextView albumText = (TextView)
							trackInfoView.findViewById(
									R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length()
							> 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);;
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View	yearHeading =
							trackInfoView.findViewById(
									R.id.year_heading);
					View	yearLine =
							trackInfoView.findViewById(
									R.id.year_line);
					TextView yearText = (TextView)
							trackInfoView.findViewById(
									R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length()
							> 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);;
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View	shoutcastHeading =
							trackInfoView.findViewById(
									R.id.shoutcast_heading);
					View	shoutcastLine =
							trackInfoView.findViewById(
									R.id.shoutcast_line);
					TextView shoutcastText = (TextView)
							trackInfoView.findViewById(
									R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length()
							> 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);;
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View	descriptionHeading =
							trackInfoView.findViewById(
									R.id.description_heading);
					View	descriptionLine =
							trackInfoView.findViewById(
									R.id.description_line);
					TextView descriptionText = (TextView)
							trackInfoView.findViewById(
									R.id.description_text);
					if ((trackInfoDescription != null) &&
							(trackInfoDescription.length()
							> 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);;
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

			            	// The scroll is posted because the dialog's content is not yet laid
			            	// out here; a direct scrollTo would be clamped to 0.
			            	final ScrollView	scrollView = (ScrollView)
									trackInfoView.findViewById(
									R.id.scrollview);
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
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
        		}
            }
            break;

        case 3:
            // Without a pending item a posted runnable removes the dialog with a toast; it runs after
            // onPrepareDialog has returned.
            final AudioItem  	item = pendingItem;
            
            if (item == null) {
                if (handler != null) {
                	handler.post(new Radio110951$18(this));
                }
                break;
            }
            
            // Picks how track details are fetched. Live streams go through StreamInfoTask unless
            // the URL equals lastBadHtml, in which case empty info is shown. Assets are read from
            // the APK and other items from their URI. Every callback ends in showTrackInfo.
            if (item.type.isLiveStream()) {
            	if (hasChangedHtml(item.uri)) {
            		pendingItem = item;
            		StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio110951$15(this, item));
            		trackInfoTask = streamInfoTask;
            		streamInfoTask.execute(new String[] { item.uri });
            	} else {
            		showTrackInfo(item, StreamInfo.empty());
            	}
            } else {
	            pendingItem = item;
	            TrackInfoCallback	trackInfoCallback = new Radio110951$16(this, item);
	            if (item.isAsset()) {
		            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
		            trackInfoTask = assetInfoTask;
		            try {
			            String filename = item.uri;
			            // Asset paths are relative to the playlist folder. Folder "music" and URI
			            // "a.mp3" open "music/a.mp3"; a null or empty folder uses the URI alone.
			            String playlistFolder = playlist != null ? playlist.folder : null;
			            if ((playlistFolder != null) && !"".equals(playlistFolder)) {
			                filename = playlistFolder + "/" + filename;
			            }
			            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
					} catch (IOException e) {
						e.printStackTrace();
						
						// If the asset cannot be opened, the fetch state is cleared and empty info
						// is posted, so the progress dialog is still removed.
						trackInfoTask = null;
			            pendingItem = null;
			            if (handler != null) {
			                handler.post(new Runnable() {
			                	
			                	public void run() {
			        		        Radio110951.this.showTrackInfo(item, StreamInfo.empty());
			                	}
			                });
			                return;
			            }
					}
	            } else {
	            	RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoCallback);
	            	trackInfoTask = remoteInfoTask;
					remoteInfoTask.execute(new String[] { item.uri });
	            }
            }
            break;
        }
	}
	

	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String[] permissions, int[] grantResults) {
		// Results of the storage permission request. On a grant, the sound type is picked from the
		// request code for the stored row. The pending request is cleared afterward whatever the
		// outcome.
		boolean	success = false;
		
	    switch (requestCode) {
	        case WRITE_EXTERNAL_STORAGE_SET_RINGTONE: {
		    	success = (grantResults.length > 0) &&
		            			(grantResults[0] == PackageManager.PERMISSION_GRANTED);
		    	if (success) {
				    setRingtone(permissionRequestPosition,
				    		RingtoneManager.TYPE_RINGTONE);
		    	}
		        break;
		    }

	        case WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND: {
		    	success = (grantResults.length > 0) &&
	    			(grantResults[0] == PackageManager.PERMISSION_GRANTED);
		    	if (success) {
				    setRingtone(permissionRequestPosition,
				    		RingtoneManager.TYPE_NOTIFICATION);
		    	}
		        break;
		    }

	        case WRITE_EXTERNAL_STORAGE_SET_ALARM_SOUND: {
		    	success = (grantResults.length > 0) &&
		    			(grantResults[0] == PackageManager.PERMISSION_GRANTED);
		    	if (success) {
				    setRingtone(permissionRequestPosition,
				    		RingtoneManager.TYPE_ALARM);
		    	}
		        break;
		    }

	        default: {
	            super.onRequestPermissionsResult(requestCode,
	                    permissions, grantResults);
	        }
	    }

	    permissionRequestCode = -1;
        permissionRequestPosition = -1;
	}
	

	@Override
	protected void onRestart() {

		super.onRestart();

		// When coming back from the background, an expanded playlist is expanded again and a saved
		// one is reloaded with a one-day maximum age. Other statuses leave the playlist as it is.
		if (playlistExpandable) {
			AdManager.refreshAds();
			PlaylistStatus status = Radio110951_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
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

		// Marks that the activity is being recreated for a configuration change; onPause clears
		// it.
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// The scroll offset is read from the live dialog view only while the dialog shows;
		// otherwise the stored value is written.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo",
					pendingItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo) {
			if (trackInfoView != null) {
            	final View	scrollView = (View)
						trackInfoView.findViewById(
								R.id.scrollview);
            	if (scrollView != null) {
            		trackInfoScrollY = scrollView.getScrollY();
            		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            	}
        	}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}   

	
	@Override
	protected void onStart() {

		super.onStart();
		
		// The player type preference is read on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// The START intent carries player type 3 and only binds here. Playback itself is started
		// later by explicit play actions.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent	intent = new Intent("com.fenvanix.texasusa.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE",
					3);
			bindService(intent, playerConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Receivers are created and registered only when none exists; onStop unregisters them and
		// sets them back to null, so starts and stops stay paired.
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
			IntentFilter filter = new IntentFilter("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvanix.texasusa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvanix.texasusa.Radio110951.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvanix.texasusa.Radio110951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvanix.texasusa.Radio110951.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvanix.texasusa.Radio110951.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvanix.texasusa.Radio110951.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Syncs the controls with a service that is already bound; on the first start,
		// onServiceConnected does this.
		refreshPlaybackUi();
	}

	
	@Override
	protected void onStop() {

		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding, so a
		// second write is not queued behind a running one.
		if (playlistExpandable && !Radio110951_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinding and clearing both flags lets the next onStart bind again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;;
			serviceBindRequested = false;;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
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
		
		// Dropping these views makes the next refreshPlaybackUi look them up again and rewrite the
		// title. The blinker is stopped with the time left visible, so a later start does not find
		// it hidden.
		trackTitleView = null;
		seekBar = null;
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
			currentTimeView.removeCallbacks(progressUpdater);
		}
		hideRefreshSpinner();
	}


	@Override
	protected void onUserLeaveHint() {
	}

	
	// Broadcast receivers
	/////////////////////////////////////////////////////////////////////

	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent	intent) {

			// Every service broadcast is ignored unless the service holds this playlist, so
			// another screen's playback does not drive these controls.
			String	action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.fenvanix.texasusa.broadcast.STATE_CHANGED".equals(action)) {
				String	stateName = intent
						.getStringExtra(
								"com.fenvanix.texasusa.extra.STATE");
				intent.getIntExtra(
						"com.fenvanix.texasusa.extra.PLAYER_TYPE",
						0);
				// The state is matched by enum constant name. A name that matches no constant
				// makes valueOf throw IllegalArgumentException.
				AudioService.PlaybackState	state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinker != null) {
						if (currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				
				// Resets the time and buttons. The title is cleared unless it already shows the
				// "no track" text.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					if (blinker != null) {
						if (currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					if (statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
				
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					if (blinker != null) {
						if (currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					break;

				default:
					break;
				}
				
				// Any state change redraws every row, so per-row playing and paused marks follow
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.fenvanix.texasusa.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing seek position counts as 0.
					int		position = intent
							.getIntExtra(
									"com.fenvanix.texasusa.extra.SEEK_POSITION",
											0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					int		position = intent
							.getIntExtra(
									"com.fenvanix.texasusa.extra.SEEK_POSITION",
											0);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String	nowPlayingText = intent
							.getStringExtra(
									"com.fenvanix.texasusa.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the "no track" string. Non-empty text that arrives while the
				// service is stopped is blanked, unless the title currently shows "no track".
				if ((nowPlayingText != null) && (nowPlayingText.length()
							!= 0)) {
					if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									nowPlayingText = "";
								}
							}
						}
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.fenvanix.texasusa.broadcast.TRACK_CHANGED".equals(action)) {
				// Track changes need no handling here
			} else if ("com.fenvanix.texasusa.broadcast.ERROR".equals(action)) {
				// Errors reuse the title line; a missing message leaves the title as it is.
				String errorMessage = intent
							.getStringExtra(
									"com.fenvanix.texasusa.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	};

	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent	intent) {
			
		}
	}

	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent	intent) {

			String	action = intent.getAction();
			if (!"com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.fenvanix.texasusa.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent	intent) {

			String	action = intent.getAction();
			
			if ("com.fenvanix.texasusa.Radio110951.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playbackChanged is worked out before the playlist is replaced. It is true when
				// the service has no playlist or holds one that matches the current one, so the
				// service takes the reloaded list only when it was not playing another.
				boolean	playbackChanged = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode	repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode	shuffleMode = currentPlaylistMode();
				// The manager hands over the result through its static current playlist. Repeat is
				// reset to OFF and the current shuffle mode is kept.
				Playlist	reloadedPlaylist = Radio110951_PlaylistManager.getCurrentPlaylist();
    			
    			if (reloadedPlaylist != null) {
    				playlist = reloadedPlaylist;
    				playlist.repeatMode = repeatMode;
    				playlist.shuffleMode = shuffleMode;
    				syncPlaylistWithService(playlist);
    				refreshList();
    				// The reloaded playlist is written back at once.
    				savePlaylist();
    				if (playbackChanged) {
    					audioService.setPlaylist(playlist);
    					audioService.playerType = 3;
    				}
    				refreshPlaybackUi();
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
    			}
    		} else if ("com.fenvanix.texasusa.Radio110951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    			// A playlist that could not be loaded is expanded from resources instead; the
    			// result comes back as PLAYLIST_EXPANDED.
    			expandPlaylist();		
    			
        		return;
    		} else if ("com.fenvanix.texasusa.Radio110951.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as PLAYLIST_LOADED, but without saving, since expandPlaylist asks
				// the manager to save after expanding. The spinner is hidden even when no playlist
				// arrived.
				boolean	playbackChanged = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode	repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode	shuffleMode = currentPlaylistMode();
				Playlist	expandedPlaylist = Radio110951_PlaylistManager.getCurrentPlaylist();
    			
    			if (expandedPlaylist != null) {
    				playlist = expandedPlaylist;
    				playlist.repeatMode = repeatMode;
    				playlist.shuffleMode = shuffleMode;
    				syncPlaylistWithService(playlist);
    				refreshList();
    				if (playbackChanged) {
    					audioService.setPlaylist(playlist);
    					audioService.playerType = 3;
    				}
    			}
    			hideRefreshSpinner();
    		} else if ("com.fenvanix.texasusa.Radio110951.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    			
    			// Nothing to do once the playlist is saved
    		} else if ("com.fenvanix.texasusa.Radio110951.PlaylistManager.broadcast.ERROR".equals(action)) {
    			// Only an expansion error needs action here, which is hiding the spinner. A
    			// missing status ends the handler, and an unknown status name makes valueOf throw.
    			String	status = intent
    					.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS");
    			if (status == null) {
    				return;
    			}

    			switch (PlaylistStatus.valueOf(status)) {
    			case ERROR_EXPANDING:
    				hideRefreshSpinner();
    				break;
    			case ERROR_LOADING:
    			case ERROR_SAVING:
    				break;
    			default:
    				break;
    			}
    		}
    	}
	}

	
	/**
	 * Background pass that brings AudioCacheService entries in line with the files on disk and
	 * with the player. radio must be set before execute(). Returns whether any entry changed, so
	 * the list is redrawn only then.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		Radio110951	radio;

		@Override
		protected final Object doInBackground(Object[] params) {
			
			boolean	changed = false;
			
			// Without a playlist or a bound cache service there is nothing to compare, and the
			// result is false.
			if ((radio.playlist == null) || (radio.audioCacheService == null)) {
				if (radio.playlist != null) {
					AudioCacheService	cache = radio.audioCacheService;
					if (cache != null) {
						return new Boolean(changed);
					}
				}
				return new Boolean(changed);
			}

			// Without external storage no playback file can exist, so every downloaded mark found
			// in this pass is cleared.
			boolean	useExternalStorage = NetworkState.isExternalStorageAvailable();
			boolean	processQueue = NetworkState.isDownloadAllowed();
			
			if (radio.audioService != null) {
				boolean	isPlayingPlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
				// When the service holds another playlist, AudioItem.empty() stands in for the
				// current item, so no row here counts as current.
				AudioItem	currentItem = isPlayingPlaylist
						? radio.audioService.getCurrentItem()
						: AudioItem.empty();
				
				int		size = radio.playlist.size();
				for (int index = 0; (index < size) && !isCancelled(); index++) {
					AudioItem	item = radio.playlist.getItem(index);
					if (item == null) {
						continue;
					}
					
					String	itemId = item.uri;
					boolean	isCurrentItem = item.isSameAs(currentItem);
					
					if (radio.audioCacheService.hasItem(itemId)) {
						CacheItem cacheItem = radio.audioCacheService.getCacheItem(itemId);
						// Keeps the downloaded flag and the files in step. A downloaded entry
						// whose file is gone loses the flag. An entry in state DOWNLOADED without
						// the flag gets the flag back if its file exists, and otherwise drops to
						// NONE.
						if (cacheItem.downloaded) {
							boolean	playbackFileExists = useExternalStorage
									? (	(radio.audioCacheService != null) &&
										(cacheItem.fileName != null) &&
										(cacheItem.fileName.length() > 0) &&
										(new File(radio.audioCacheService.getItemPath(cacheItem.fileName)).exists()))
									: false;
							
							// A downloaded item only stays marked as downloaded
							// while its playback file is available.
							if (!playbackFileExists) {
								radio.audioCacheService.setItemDownloaded(itemId, false);
								changed = true;
							}
						} else {
							boolean	downloadEnabled = cacheItem.state == CacheItem.CacheState.DOWNLOADED;
							if (downloadEnabled) {
								boolean	playbackFileExists = useExternalStorage
										? (	(radio.audioCacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) &&
											(new File(radio.audioCacheService.getItemPath(cacheItem.fileName)).exists()))
										: false;
								if (playbackFileExists) {
									radio.audioCacheService.setItemDownloaded(itemId, true);
								} else {
									if (downloadEnabled) {
										radio.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
						
						CacheItem.CacheState cacheState = cacheItem.state;
						// Queued entries are queued again only when downloads are allowed. Stale
						// PLAYING or STREAMING marks on rows that are not current become STOPPED.
						if (processQueue && (cacheState == CacheItem.CacheState.QUEUED)) {
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								radio.audioCacheService.enqueueDownload(item.uri);
							}
						} else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
							if (!isPlayingPlaylist || !isCurrentItem) {
								radio.audioCacheService.setItemStatus(itemId,
									CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
					}
					
					// The current row's mark follows the service: STREAMING or PLAYING while
					// playing, PAUSED while paused. A stopped service leaves the mark unchanged.
					if (isPlayingPlaylist && isCurrentItem) {
						if (radio.audioService.isPlaying()) {
							radio.audioCacheService.setItemStatus(itemId,
									radio.audioService.isStreaming()
									? CacheItem.CacheState.STREAMING
									: CacheItem.CacheState.PLAYING);
							changed = true;
						} else if (radio.audioService.isPaused()) {
							radio.audioCacheService.setItemStatus(itemId,
									CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				}
			} else {
				int		size = radio.playlist.size();
				for (int index = 0; (index < size) && !isCancelled(); index++) {
					AudioItem	item = radio.playlist.getItem(index);
					if (item == null) {
						continue;
					}
					
					String	itemId = item.uri;
					
					if (radio.audioCacheService.hasItem(itemId)) {
						CacheItem cacheItem = radio.audioCacheService.getCacheItem(itemId);
						if (cacheItem.downloaded) {
							boolean	playbackFileExists = useExternalStorage
									? (	(radio.audioCacheService != null) &&
										(cacheItem.fileName != null) &&
										(cacheItem.fileName.length() > 0) &&
										(new File(radio.audioCacheService.getItemPath(cacheItem.fileName)).exists()))
									: false;
							
							// A downloaded item only stays marked as downloaded
							// while its playback file is available.
							if (!playbackFileExists) {
								radio.audioCacheService.setItemDownloaded(itemId, false);
							} else {
								continue;
							}
						} else {
							boolean	downloadEnabled = cacheItem.state == CacheItem.CacheState.DOWNLOADED;
							if (downloadEnabled) {
								boolean	playbackFileExists = useExternalStorage
										? (	(radio.audioCacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) &&
											(new File(radio.audioCacheService.getItemPath(cacheItem.fileName)).exists()))
										: false;
								if (playbackFileExists) {
									radio.audioCacheService.setItemDownloaded(itemId, true);
								} else {
									if (downloadEnabled) {
										radio.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
									}
								}
							} else {
								continue;
							}
						}
						
						changed = true;
					}
				}
			}
			
			return new Boolean(changed);
		}
		
		@Override
		protected final void onCancelled() {
			
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			boolean	changed = (Boolean)result;
			// A cancelled pass or one that changed nothing leaves the rows as they are.
			if (!isCancelled() && changed) {
				if (radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	};

	
	/////////////////////////////////////////////////////////////////////////////
	
	private void setRingtone(int position,
    		int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (isPhoneCapable()
								|| (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
							Intent		intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								ringtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}


    /**
     * Stores a template playlist (path, shuffle mode, repeat off, owner class) as the manager's
     * current playlist, then sends an EXPAND request with the resource array ids and file name.
     * The manager answers with PLAYLIST_EXPANDED or ERROR; the spinner shows until then.
     */
    private void expandPlaylist() {

	    Intent	intent = new Intent(
	    	"com.fenvanix.texasusa.Radio110951.PlaylistManager.action.EXPAND",
		    null, getApplicationContext(),
		    Radio110951_PlaylistManager.class);
	    Playlist.PlaylistExpander	builder = new Playlist.PlaylistExpander(this);
	    builder.path =
		    	"Radio110951/radio_playlist_481928_504518_110951";
	    builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
	    builder.shuffleMode = currentPlaylistMode();
	    builder.repeatMode = Playlist.RepeatMode.OFF;
	    builder.ownerClassName = this.getClass().getName();
	    Radio110951_PlaylistManager.setCurrentPlaylist(builder.build());
	    intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID",
		    R.array.Radio110951_track_files);
	    intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID",
		    R.array.Radio110951_track_titles);
	    intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		    R.array.Radio110951_track_descriptions);
	    intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		    R.array.Radio110951_track_types);
	    intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110951_playlist.json");

	    // Tell the playlist manager to save the expanded playlist
	    intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    startService(intent);
	    updateRefreshState();
	}


	/**
	 * Asks the manager to read the saved JSON playlist no older than maxAge milliseconds. The
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {

	    Intent	intent = new Intent("com.fenvanix.texasusa.Radio110951.PlaylistManager.action.LOAD",
	    	null, this, Radio110951_PlaylistManager.class);
	    intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110951_playlist.json");
	    intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
	    startService(intent);	
	}


	private boolean isPhoneCapable() {
		boolean	isCapable;	
	    TelephonyManager telephonyManager =
	            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
	    // A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE counts as a device
	    // without telephony.
	    isCapable = (telephonyManager == null)
	            || (telephonyManager.getPhoneType()
	                    != TelephonyManager.PHONE_TYPE_NONE);
	    return isCapable;
	}

	
	/**
	 * Gives the user-facing name for a RingtoneManager type, used in toast messages; any other
	 * type throws IllegalArgumentException.
	 */
	private String	ringtoneTypeName(int ringtoneType) {
		int	resId;
		switch (ringtoneType) {
		default:
			throw new IllegalArgumentException("Invalid type: " +
					ringtoneType);
			
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		}
		return getString(resId);
	}

	
	private boolean canWriteSettings() {
		boolean granted = true;
		
		// Before API 23 no runtime write-settings grant exists, so access counts as granted.
		if (Build.VERSION.SDK_INT >= 23) {
			granted = Settings.System.canWrite(this);
		}
		
		return granted;
	}
	
	
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the button id it receives.
        new AlertDialog.Builder(this)
        		.setMessage(message)
        		.setPositiveButton(android.R.string.ok,
        				listener)
        		.setNegativeButton(android.R.string.cancel,
        				listener)
        		.setOnCancelListener(cancelListener)
        		.create().show();
	}
	
	
	private void requestWriteSettingsPermission(final int requestCode,
			final int position) {
		// The request is stored first, because it must survive the settings screen and resumes in
		// onActivityResult. The negative button, other buttons and cancel all clear it.
		permissionRequestCode = requestCode;
		permissionRequestPosition = position;
		
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener() {
			
            public void onClick(DialogInterface dialog,
            		int clicked) {
                switch (clicked) {
                default:
                	permissionRequestCode = -1;
                	permissionRequestPosition = -1;
                    break;
                    
                case DialogInterface.BUTTON_NEGATIVE:
                	permissionRequestCode = -1;
                	permissionRequestPosition = -1;
                    break;
                    
                case DialogInterface.BUTTON_POSITIVE:
					Intent	intent =
							new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// Opens the write-settings page for this app's package; the result returns
					// with request code 50.
					intent.setData(Uri.parse("package:com.fenvanix.texasusa"));
					startActivityForResult(intent,
							ACTIVITY_RESULT_SET_NOTIFICATION_SOUND);
                    break;
                }
            }
        };

		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
            	permissionRequestCode = -1;
            	permissionRequestPosition = -1;
			}
		};

		showPermissionDialog(message, listener, cancelListener);
	}
	
	
	private void setSoundWithPermission(final int requestCode,
		final int position) {
		// Runs once write-settings access is granted. Without storage permission it asks for it,
		// through a rationale dialog when Android advises one, and the answer arrives in
		// onRequestPermissionsResult with the same code. With permission it sets the sound at once
		// and clears the pending request.
		permissionRequestCode = requestCode;
		permissionRequestPosition = position;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(Radio110951.this,
		    		Manifest.permission.WRITE_EXTERNAL_STORAGE) 	
		        				!= PackageManager.PERMISSION_GRANTED) {
			// Request the permissions that we need for writing ringtones or
			// notification sounds
			if (ActivityCompat.shouldShowRequestPermissionRationale(Radio110951.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener() {
					
                    public void onClick(DialogInterface dialog,
                    		int clicked) {
                        switch (clicked) {
                        default:
                        	permissionRequestCode = -1;
                        	permissionRequestPosition = -1;
                            break;
                            
                        case DialogInterface.BUTTON_NEGATIVE:
                        	permissionRequestCode = -1;
                        	permissionRequestPosition = -1;
                            break;
                            
                        case DialogInterface.BUTTON_POSITIVE:
                        	ActivityCompat.requestPermissions(Radio110951.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                permissionRequestCode);
                            break;
                        }
                    }
                };
                
                DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
            			permissionRequestCode = -1;
    	    	    	permissionRequestPosition = -1;
					}
				};

				showPermissionDialog(message, listener, cancelListener);
	    	} else {
		    	// No explanation needed, we can request the permissions
			    // in a regular manner.
			    ActivityCompat.requestPermissions(Radio110951.this,
			        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				    requestCode);
			}
		} else {
			switch (requestCode) {
			case WRITE_EXTERNAL_STORAGE_SET_RINGTONE:
			    setRingtone(position,
			    		RingtoneManager.TYPE_RINGTONE);
				break;
				
			case WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND:
			    setRingtone(position,
			    		RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case WRITE_EXTERNAL_STORAGE_SET_ALARM_SOUND:
			    setRingtone(position,
			    		RingtoneManager.TYPE_ALARM);
				break;
			}
    		permissionRequestCode = -1;
    		permissionRequestPosition = -1;
		}
	}
	
	
	private boolean isPlayingThisPlaylist() {
		// Compares playlists only, so it is also true while the service is paused or stopped on
		// this playlist.
		return (audioService != null) && (playlist != null) &&
				playlist.matches(audioService.getPlaylist());
	}
	
	
	private static String buildEventName() {
		// Gives "radio_event".
		return "Radio".toLowerCase() + "_" + "event";
	}
	
	
	private Playlist.ShuffleMode currentPlaylistMode() {
		// Order of precedence: the activity's playlist, then the service's shuffle mode, then
		// SEQUENTIAL.
		Playlist.ShuffleMode currentMode = null;
		if (currentMode != null) {
			return currentMode;
		} else {
			if (playlist != null) {
				currentMode = playlist.shuffleMode;
			} else if (audioService != null) {
				currentMode = audioService
						.getShuffleMode();
			} else {
				currentMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return currentMode;
	}


	private void savePreferences() {
		if (layoutManager != null) {
			// Stores the first fully visible row, with NO_POSITION stored as 0, plus the playback
			// state and current index; refreshList scrolls back to listIndex. The preferences file
			// belongs to this activity.
			int	firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == RecyclerView.NO_POSITION) {
				firstIndex = 0;
			}
			SharedPreferences	preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor	editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}


	private SharedPreferences getPrefs() {
		// Shared file holding the PLAYLIST_MODE and REPEAT_MODE choices.
		return getSharedPreferences("com.fenvanix.texasusa.AudioActivity",
				MODE_PRIVATE);
	}
	
	
	private void savePlaylist() {
		Intent	intent = new Intent(
				"com.fenvanix.texasusa.Radio110951.PlaylistManager.action.SAVE",
				null, this,
				Radio110951_PlaylistManager.class);
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110951_playlist.json");
		// The manager reads the playlist from its static current playlist, so it is set before the
		// SAVE request is sent.
		Radio110951_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	
	private void updateRefreshState() {
		boolean checked = false;
		// With the menu item present the spinner shows now; otherwise progressWhenReady stays true
		// so onCreateOptionsMenu shows it later.
		if (refreshMenuItem != null) {
			checked = true;
			android.support.v4.view.MenuItemCompat
					.expandActionView(refreshMenuItem);
		}
		progressWhenReady = !checked;
	}
	

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat
					.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}
	
	
	private void setTrackTitle(String text) {
		// statusText is kept even when the view is missing, so onSaveInstanceState and later
		// lookups still have it.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}


	private void showMessage(String message) {
		// Null or empty messages are dropped.
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}


	/**
	 * Shows the current playlist, creating the adapter on the first call and swapping its playlist
	 * afterward, then scrolls to the saved row. If the service is bound it also consumes pending
	 * autoplay under the same stopped-or-paused-elsewhere rule as onServiceConnected; when not
	 * bound, the flags wait for that callback.
	 */
	private void refreshList() {
		
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this,
							this, this, playlist,
							R.layout.audio_list_row_radio110951));
		} else {
			PlaylistAdapter adapter =
					(PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// Restore the saved list position
		SharedPreferences	preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int	listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean	sameAudioStream = playlist.matches(audioService.getPlaylist());
	
				// Only autoplay if the service is stopped, or paused on another playlist
				if (audioService.isStopped() || (audioService.isPaused() && !sameAudioStream)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean	sameAudioStream = playlist.matches(audioService.getPlaylist());
	
				// Only autoplay if the service is stopped, or paused on another playlist
				if (audioService.isStopped() || (audioService.isPaused() && !sameAudioStream)) {
					playTrack(0);
				}
			} else {
				// With nothing to autoplay the method ends here and autoPlayPending is left as it
				// is.
				return;
			}
			autoPlayPending = false;
		}
	}


	/**
	 * Writes the mode to both the activity's and the service's playlist, since they may be
	 * different objects, stores it by enum name, and shows the message when one is given.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
		}
		
		Playlist servicePlaylist = (audioService != null)
				? audioService.getPlaylist()
				: null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlistMode;
		}

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showMessage(message);
		}
	}
	

	/**
	 * The service gets the new mode through its setter, the local playlist through its field, and
	 * the preference by enum name.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showMessage(message);
		}
	}


	// Carry the service's current track and state over to a reloaded playlist
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// A new playlist that does not match the service's returns early and is not handed over.
		// One that matches takes the service's current track: the service playlist's index is used
		// if its item is the service's current item, otherwise the new list is searched by item
		// and then by URI.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// With no service playlist the new playlist is handed over without any index carried
			// across.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	
	// Private class utilities
	/////////////////////////////////////////////////////////////////////

	private void refreshPlaybackUi() {
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
				if (audioService.isActive()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());	
					}
					// Fill in the play time
					int		position = audioService.getPosition();
					setCurrentTime((position != -1)
							? TimeFormatter.format(position)
							: "0:00");
							
					// Do we continue updating as long as the player is playing?
					if (audioService.isPlaying()) {
						if (currentTimeView != null) {
							currentTimeView.removeCallbacks(progressUpdater);
							currentTimeView.postDelayed(progressUpdater,
								1000);
						}
					}
				} else {
					setCurrentTime("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	
	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only while this playlist is playing; in every other case play shows.
		boolean playingThisPlaylist = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	
	/**
	 * Sets the current index, then reads the item through the adapter. Without an adapter, item or
	 * bound service only the index changes. Otherwise the service gets the playlist and a play
	 * action with the row, the title view is dropped so the next refresh rewrites it, and the
	 * service is bound if needed.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		int			index = position;
		PlaylistAdapter	adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem	item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		
		if (item != null) {
			if ((audioService != null)) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent	intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", index);
				startService(intent);
				trackTitleView = null;
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, playerConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}
	
	private boolean hasChangedHtml(String url) {
		boolean hasChanged = false;
		
		// A null URL counts as unchanged; any other URL differing from lastBadHtml counts as
		// changed.
		if (url != null && !url.equals(lastBadHtml)) {
			hasChanged = true;
		}
		
		return hasChanged;
	}

	
	/**
	 * Called from task callbacks. All work is posted to the main-thread handler, which removes the
	 * progress dialog, fills the trackInfo fields and opens dialog 2. Artist, album and year are
	 * always cleared, and the description comes from the item.
	 */
	void showTrackInfo(final AudioItem item,
			final StreamInfo result) {
		trackInfoTask = null;
        pendingItem = null;
        
        if (handler != null) {
            handler.post(new Runnable() {

            	public void run() {
            		removeDialog(3);

		        	String			shoutcast = "";
                    // An empty result is recognised by comparing it with StreamInfo.empty() as a
                    // reference, not by its contents.
                    if ((result != null) && (result != StreamInfo.empty())) {
                        String cr = System.getProperty("line.separator");
                        String itemTitle = item.title;
                        String songTitle = result.getSongTitle();
	    
                        if (songTitle.length() > 0) {
                            // With a stream song title, the dialog title is the item title, two
                            // line separators and the song title.
                            trackInfoTitle = itemTitle + cr + cr + songTitle;
                        } else {
                            trackInfoTitle = itemTitle;
                        }

                        // A status of 0 reads as offline and any other value as online, followed
                        // by one line each for current/unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        shoutcast = getString(result.status
                            		!= 0
                                	? R.string.metadata_status_online
                                	: R.string.metadata_status_offline)
                            	+ cr
                            	+ getString(R.string.metadata_current_listeners,
                            		result.currentListeners, result.uniqueListeners)
                            	+ cr
                            	+ getString(R.string.metadata_peak_listeners,
                            		result.peakListeners)
                            	+ cr
                            	+ getString(R.string.metadata_max_listeners,
                            		result.maxListeners)
                            	+ cr
                            	+ getString(R.string.metadata_bitrate,
                            		result.bitrate);
                    } else {
                    	shoutcast = "";
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                	
                    hasChangedHtml(item.uri);
            	}
            });
            return;
        }
    }

}
