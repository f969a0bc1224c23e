/*
 * Presents a radio playlist in a RecyclerView and drives a bound AudioService to play, pause and
 * stop it, while a bound AudioCacheService tracks downloads of its items. The playlist is either
 * built at once from resource arrays or obtained through Radio110940_PlaylistManager intents
 * (LOAD, EXPAND, SAVE) whose outcomes come back as local broadcasts to PlaylistManagerReceiver.
 * onStart binds both services and registers three receivers, and onStop undoes all of it, so
 * playback updates reach the screen between those two calls. The playlist is handed to the service
 * with setPlaylist plus playerType 3, and AudioServiceReceiver mirrors the service's state into
 * the control buttons, seek bar and elapsed-time label. Row context menus lead to ringtone setting
 * behind a write-settings and storage-permission flow, sharing, a two-dialog track-info lookup,
 * and cache downloads.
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
 * Screen for one radio playlist; it is its own click listener for the play, pause and stop buttons
 * and the adapter's row-click and row-context-menu listener, so rows and controls share the
 * playlist and audioService fields below.
 */
@SuppressWarnings("deprecation")
public class Radio110940 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean sEnabled = true;
	/**
	 * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
	 * whether the parent can be navigated to.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	/**
	 * Starting colours that applyThemeColor overwrites at the end of onCreate and again when the
	 * toolbar swatch is ready.
	 */
	private int textColor = -536870913, swatchColor, accentColor = -536870913;

	private LocalBroadcastManager broadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when a refresh spinner is requested before the options menu exists; onCreateOptionsMenu
	 * then starts it. Kept in the saved instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * refreshNeeded decides whether the refresh menu entry survives onCreateOptionsMenu.
	 * autoPlayPending is set on a fresh launch and is consumed by whichever of onServiceConnected
	 * or refreshPlaylistView first runs with both a playlist and a bound service.
	 */
	private boolean refreshNeeded, autoPlayPending;
	private Playlist playlist;
	/**
	 * Ringtone request held across the write-settings screen and the permission dialogs; -1 in
	 * either field means nothing is pending.
	 */
	private int pendingRequestCode = -1, pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * serviceBinding stops onStart from calling bindService a second time while a bind is in
	 * flight; serviceBound is set in onServiceConnected.
	 */
	private boolean serviceBinding = false, serviceBound = false, cacheBound;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private CacheServiceHolder cacheServiceHolder;
	private boolean playlistExpandable;
	/**
	 * With these false, onCreateItemContextMenu adds no ringtone, notification or alarm entries
	 * and onContextItemSelected ignores groups 1 to 3.
	 */
	private boolean ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false;
	private boolean shareEnabled = true;
	private TextView trackTitleView, timeCurrentView;
	private SeekBar seekBar;
	private ImageButton playButton, pauseButton, stopButton;
	/**
	 * Next visibility the blink timer applies to the elapsed-time label; flipped on every tick.
	 */
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	private CacheSyncTask syncTask;
	/**
	 * Track-info dialog state; these fields are written to and read back from the instance state
	 * so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;
	boolean trackInfoShowing;
	/**
	 * Compared against an item uri by isNewHtml to decide whether a live stream is queried again;
	 * volatile because task callbacks may run on other threads.
	 */
	volatile String lastBadHtml;
	private boolean retaining;
	private boolean shareIconEnabled = true;
	private View trackInfoView;
	private int rotation = -1;
	/**
	 * Track index to start playing once playlist and service are both ready, taken from the
	 * launching intent's AutoPlayTrack extra; -1 means none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and shown again after recreation.
	 */
	private String statusText;
	/**
	 * -1 marks the accent colour as not yet resolved; onCreate fills it from AppUtils and it is
	 * later passed to AppUtils.getAppName for share text.
	 */
	int appAccentColor = -1;

	/**
	 * Receives the playlist manager's broadcasts: a loaded or expanded playlist replaces the field
	 * and is reconciled with the service, a missing saved file triggers expansion, and expansion
	 * errors stop the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// newly loaded
			if ("com.fenvanix.texasusa.Radio110940.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// decide before replacing the playlist whether the service uses ours
				boolean needSync = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// Repeat mode is reset to OFF on every load; shuffle comes from the current
				// playlist, else the service, else SEQUENTIAL, through getShuffleMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands the result over through a static holder; when it is null
				// nothing below runs and the old playlist stays.
				Playlist loadedPlaylist = Radio110940_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// carry the service's position and state over to the loaded playlist
					syncPlaylist(playlist);

					refreshPlaylistView();
					// Writes the freshly loaded playlist back so the saved file carries the state
					// that syncPlaylist just copied from the service.
					savePlaylistFile();

					// push the loaded playlist into the service
					if (needSync) {
						audioService.setPlaylist(playlist);
						// Same player type value the bind intent in onStart sends, so the service
						// treats the playlist as this screen's.
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					// A service already paused on this playlist gets the elapsed time blinking
					// again after the reload.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}

			} else if ("com.fenvanix.texasusa.Radio110940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// the playlist didn't exist, so expand from the
				// static array
				expandPlaylist();

			} else if ("com.fenvanix.texasusa.Radio110940.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// decide before replacing the playlist whether the service uses ours
				boolean needSync = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Radio110940_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// carry the service's position and state over to the expanded playlist
					syncPlaylist(playlist);

					refreshPlaylistView();

					// push the expanded playlist into the service
					if (needSync) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs whether or not a playlist arrived, so the spinner started by expandPlaylist
				// is dismissed either way.
				stopRefreshProgress();

			} else if ("com.fenvanix.texasusa.Radio110940.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

				// nothing to do once saved

			} else if ("com.fenvanix.texasusa.Radio110940.PlaylistManager.broadcast.ERROR".equals(action)) {

				// The extra holds a PlaylistStatus constant name; an unknown name makes valueOf
				// throw IllegalArgumentException. Only ERROR_EXPANDING changes the screen, by
				// stopping the spinner.
				String error = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS");
				if (error != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					case ERROR_SAVING:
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
	 * Registered for the ringtone service's result and error broadcasts; both branches do nothing.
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors the audio service's broadcasts into the controls: state changes toggle buttons,
	 * blinking and the seek bar, position ticks update the time, and text and error broadcasts
	 * replace the track title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// ignore broadcasts about other playlists
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.fenvanix.texasusa.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.fenvanix.texasusa.extra.STATE");
				intent.getIntExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant; valueOf throws for an
				// unknown name.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
				switch (newState) {

				case Paused:
					// Paused keeps the play button visible and starts the elapsed time blinking.
					updateControlButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;

				case Stopped:
					if (seekBar == null) {
						// onStop clears seekBar, so it is looked up again here before being reset
						// to zero.
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					// Stopping resets progress to 0:00, halts blinking with the label left visible
					// (the timer could stop on an invisible tick) and clears the title unless it
					// already reads "no track".
					updateControlButtons(false);
					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Preparing:
					if (audioService != null) {
						// While preparing, the title shows the service's now-playing text and the
						// pause button appears before audio starts.
						setTrackTitle(audioService.getNowPlayingText());
					}
					updateControlButtons(true);
					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				case Playing:
					// refreshPlaybackUi restarts the one-second progress polling; the blink is
					// stopped because playback resumed.
					refreshPlaybackUi();
					updateControlButtons(true);
					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;

				default:
					break;
				}

				// update the adapter to display play/pause button in the
				// currently playing row
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Rebinding the rows after any state change lets the adapter redraw the play or
				// pause mark on the current row.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			// The position extra feeds both the seek bar, when one has been found, and the
			// formatted elapsed time; a missing extra reads as 0.
			if ("com.fenvanix.texasusa.broadcast.POSITION_CHANGED".equals(action)) {
				int position;
				if (seekBar != null) {
					position = intent.getIntExtra(
							"com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
					return;
				} else {
					position = intent.getIntExtra(
							"com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(position));
					return;
				}
			}

			// Track changes need no work here; the following STATE_CHANGED and
			// NOW_PLAYING_TEXT_CHANGED broadcasts update the screen.
			if ("com.fenvanix.texasusa.broadcast.TRACK_CHANGED".equals(action)) {

				return;
			}

			if ("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.fenvanix.texasusa.extra.NOW_PLAYING_TEXT");
				// Example: a null or empty text shows the no_track string; a non-empty text
				// arriving while the service is Stopped and the title shows something other than
				// no_track is blanked instead.
				if (text != null && text.length() != 0) {
					// a stopped player clears the text unless it already shows "no track"
					if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}

			// The service's error message takes the title slot; a broadcast without the extra
			// changes nothing.
			if ("com.fenvanix.texasusa.broadcast.ERROR".equals(action)) {
				String error = intent
						.getStringExtra("com.fenvanix.texasusa.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
				return;
			}

		}
	}

	/**
	 * Connection to the audio service: on connect it caches the service, refreshes the controls,
	 * reconciles which playlist the service holds and consumes a pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service whose get may yield null, which is why
			// the code below checks audioService before use.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// give the service our playlist if it has none, or adopt the
			// service's copy if it is the same playlist
			if (playlist != null && audioService != null) {

				Playlist servicePlaylist = audioService.getPlaylist();
				// Worked out before the service's playlist is changed below: auto-play is allowed
				// when the service is stopped, or paused on a different playlist, so a paused
				// session of this playlist is not restarted.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.matches(servicePlaylist));
				// Three cases: an empty service receives this playlist; a service holding a
				// matching playlist has its copy adopted here and in the adapter so current index
				// and state agree; a service on another playlist is left untouched.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

				} else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}

				// An explicit AutoPlayTrack wins over the generic first-track auto-play; both
				// flags are cleared whether or not playback started, so a later reconnect does not
				// replay them.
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

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}

	};

	/**
	 * Connection to the cache service: once connected it selects and loads the cache files, then
	 * starts CacheSyncTask to reconcile cached entries with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef
					.get();
			cacheBound = true;
			// The cache is selected before the per-screen cache file is loaded; the sync task
			// needs both done before it reads items.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadCache("Radio110940_cache.dat");
			syncTask = new CacheSyncTask();
			syncTask.activity = Radio110940.this;
			// activity is assigned before execute because doInBackground reads the screen's fields
			// through it.
			syncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheServiceHolder = null;
		}

	};

	// toggles the elapsed time on and off while paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick applies the current blinkOn and flips it, so the label alternates VISIBLE
			// and INVISIBLE; code that stops the timer sets VISIBLE itself because it may halt on
			// an invisible tick.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE
						: View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Builds the controls and list, restores saved state, then either builds the playlist directly
	 * from resources, asks the manager to load a saved one, or waits for a load or expansion
	 * already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio110940_activity_title);

		// The controls come from a ViewStub, so the play, pause and stop buttons can be found only
		// after the stub is inflated.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appAccentColor == -1) {
			appAccentColor = AppUtils.getAccentColor(this);
		}

		boolean trackInfoPending = false;
		// Keys here must match those written in onSaveInstanceState, including the spelling of
		// LastBad7Html.
		if (savedInstanceState != null) {
			trackInfoShowing = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A track-info fetch interrupted by recreation counts as pending, which changes the
			// load age below.
			trackInfoPending = gettingTrackInfo != null;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		boolean startedFromNotification = false;
		if (intent != null) {
			// The auto-play extra is honoured only on a fresh start; after recreation
			// savedInstanceState is non-null, so rotating does not restart playback.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			startedFromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// A fresh launch that did not come from the notification asks for the first track to
		// auto-play once playlist and service are ready.
		autoPlayPending = savedInstanceState == null && !startedFromNotification;

		// When the manager is idle this screen decides how to obtain the playlist; otherwise a
		// running load or expansion will report through PlaylistManagerReceiver.
		if (!Radio110940_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio110940_track_types,
					R.array.Radio110940_track_files);

			if (playlistExpandable) {

				// reload if older than a day, unless track info is being shown
				refreshNeeded = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day; 0 is passed while track info is
				// showing or pending.
				loadPlaylist(trackInfoShowing || trackInfoPending ? 0
						: 86400000L);

			} else {

				// A non-expandable playlist is built synchronously from the resource arrays, with
				// no manager round trip, and refreshNeeded stays false so the refresh entry is
				// removed.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.path = "Radio110940/radio_playlist_481928_504518_110940";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Radio110940_track_files,
						R.array.Radio110940_track_titles,
						R.array.Radio110940_track_descriptions,
						R.array.Radio110940_track_types);
				resourceExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}

		} else {

			// On a fresh start during a running manager job, expandability is recomputed so the
			// refresh entry can show; after recreation the restored values are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist
						.isExpandable(this,
								R.array.Radio110940_track_types,
								R.array.Radio110940_track_files);
				refreshNeeded = playlistExpandable;
			}

			// inform the user that the playlist is expanding
			if (Radio110940_PlaylistManager.isExpanding(this)) {
				// Only an expansion shows the spinner; a plain load in progress does not.
				startRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager mgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = mgr.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyThemeColor take the text colour from the toolbar theme;
		// onToolbarSwatchReady may repaint later with a real tint.
		applyThemeColor(-1);

	}

	/**
	 * Creates the menu: the share entry is kept as an icon or removed, and the refresh entry is
	 * kept and captured in refreshItem only when refreshNeeded is set, replaying a spinner request
	 * made before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareIconEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareItem
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles menu choices; shuffle choices, and repeat choices made with no playlist, return
	 * false so the superclass also sees the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		boolean isHandled = true;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		switch (id) {

		case R.id.refresh: {
			// The scroll position is saved before expansion so refreshPlaylistView can restore it
			// when the expanded playlist arrives.
			savePlaylistPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		}

		case R.id.goto_current_track:
			// nothing in this activity class
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			break;

		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			isHandled = false;
			break;

		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			isHandled = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
			} else {
				isHandled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
			} else {
				isHandled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
			} else {
				isHandled = false;
			}
			break;

		// Stop goes through a service intent rather than a direct call, using the action the
		// service reports.
		case R.id.stop:
			if (audioService != null) {
				Intent playerIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(playerIntent);
			}
			break;

		case R.id.share:
			String listeningTo = "";
			// Share text: an active service supplies its now-playing text (unless it is no_track)
			// plus the current item's link; otherwise the local playlist's current item is
			// described; failing both, the app name fills the listening_to string.
			if (audioService != null && audioService.isActive()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
					listeningTo = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasLink()) {
					if (listeningTo.length() > 0) {
						listeningTo = listeningTo + " ";
					}
					listeningTo = listeningTo + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				listeningTo = getListeningToText(playlist.getCurrentItem());
			}
			if (listeningTo.length() == 0) {
				listeningTo = getString(R.string.listening_to, AppUtils.getAppName(
						this, appAccentColor));
			}
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(shareIntent);
			break;

		default:
			isHandled = false;
			break;
		}

		return isHandled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Applies the shuffle mode to the local playlist and to the service's playlist, stores its
	 * name under PLAYLIST_MODE in the shared audio preferences and optionally toasts a message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

		// used if the list is not loaded yet
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist()
				: null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		// save shuffle mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the stored mode is on disk when this returns.
				editor.commit();
			}
		}

		// show the user a message about it
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Repeat mode counterpart of setShuffleMode; the service is told through setRepeatMode and the
	 * name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {

		// sets this in the service's playlist, which is actually used for
		// playing
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		// used if the list is not loaded yet
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// save repeat mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// show the user a message about it
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Asks the playlist manager service to load Radio110940_playlist.json no older than
	 * maxAgeMillis; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {

		// ask the playlist manager to load the saved playlist
		Intent intent = new Intent(
				"com.fenvanix.texasusa.Radio110940.PlaylistManager.action.LOAD", null,
				this, Radio110940_PlaylistManager.class);

		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME",
				"Radio110940_playlist.json");
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * Stores the first fully visible row, plus the playlist's playback state and current index, in
	 * this screen's private preferences; refreshPlaylistView reads listIndex back.
	 */
	private void savePlaylistPosition() {

		// save position in the list
		if (layoutManager != null) {

			// get and store the listIndex
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION occurs when no row is fully visible, for example an empty list or a row
			// taller than the screen; 0 is stored instead.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			// and save it in a preference
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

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

	/**
	 * The playlist is placed in the manager's static holder before the SAVE intent is sent,
	 * because the intent carries only the file name.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent(
				"com.fenvanix.texasusa.Radio110940.PlaylistManager.action.SAVE", null,
				this, Radio110940_PlaylistManager.class);
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME",
				"Radio110940_playlist.json");
		Radio110940_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Copies the service's current track and playback state onto a freshly loaded or expanded
	 * playlist, then makes the service use it. When the service has a different playlist, nothing
	 * changes. The service's current item is looked up first by item equality, then by uri, and
	 * the index is applied only if it is valid for newPlaylist.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService == null
				|| newPlaylist == null) {
			return;
		}

		// With no service playlist the state copy is skipped and the new playlist is simply given
		// to the service below.
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepare();
			// When the service already holds this very object, the index search is skipped and
			// only the playback state is copied.
			if (servicePlaylist != newPlaylist) {
				// only sync when the service is playing this playlist
				if (!servicePlaylist.matches(newPlaylist)) {
					return;
				}

				// if the itemIndex doesn't match the current item,
				// then search for the current item in the playlist
				// and use that as the item index.
				int itemIndex = servicePlaylist.getCurrentIndex();
				// Example: the service reports index 2 but its current item is not the item at 2;
				// the current item is then searched in newPlaylist by equality and then by uri,
				// and a result of -1 leaves newPlaylist's index unchanged.
				if (itemIndex == -1
						|| !AudioItem.areSame(servicePlaylist.getItem(itemIndex),
								audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						itemIndex = newPlaylist.indexOf(currentItem);
						if (itemIndex == -1) {
							itemIndex = newPlaylist.indexOf(currentItem.uri);
						}
					} else {
						itemIndex = -1;
					}
				}

				if (newPlaylist.isValidIndex(itemIndex)) {
					newPlaylist.setCurrentIndex(itemIndex);
				}
			}
			// Reached for the same object or a matching playlist; a non-matching one returned
			// above.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}

		// sync it
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	/**
	 * One Toast is reused, so quick successive messages replace each other instead of queuing up.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.fenvanix.texasusa.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Shuffle mode by priority: the local playlist's, then the service's, then SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saving the scroll position on every pause lets a later refreshPlaylistView or reload restore
	 * it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		retaining = false;
	}

	/**
	 * On return from the background an expandable playlist is refreshed: an EXPANDED status
	 * re-runs expansion, a SAVED status reloads the file with a one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refreshAds();
			PlaylistStatus status = Radio110940_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Marks that the instance is being retained across a configuration change; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Binds the audio and cache services and registers the three local receivers; the null checks
	 * keep a second registration from happening, and onStop nulls the receivers so the next
	 * onStart registers fresh ones.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// in case it just changed
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(
					"com.fenvanix.texasusa.audio.action.START", null, this, AudioService.class);
			// The bind intent names player type 3, the value used wherever this screen hands its
			// playlist to the service.
			intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.fenvanix.texasusa.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvanix.texasusa.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvanix.texasusa.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvanix.texasusa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvanix.texasusa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.fenvanix.texasusa.Radio110940.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvanix.texasusa.Radio110940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvanix.texasusa.Radio110940.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvanix.texasusa.Radio110940.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvanix.texasusa.Radio110940.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes controls from an audioService still held from an earlier binding; a new
		// binding refreshes again in onServiceConnected.
		refreshPlaybackUi();
	}

	/**
	 * Tears down what onStart set up: saves the playlist unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds, unregisters receivers and stops the blinking and
	 * progress polling.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// save the playlist only if it hasn't already been saved after loading
		if (playlistExpandable
				&& !Radio110940_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the cached title view makes the next refreshPlaybackUi look it up and rewrite
		// the now-playing text; seekBar is likewise looked up again.
		trackTitleView = null;
		seekBar = null;
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
			// Removes a pending progressRunnable so polling does not continue while stopped.
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		stopRefreshProgress();
	}

	/**
	 * Cancels a running track-info task and drops the service reference before the superclass
	 * destroys the activity.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Saves track-info and menu state under the keys onCreate reads; the dialog's scroll offset is
	 * captured only while that dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * True when html is non-null and differs from lastBadHtml; this method does not change
	 * lastBadHtml. Example: lastBadHtml null and uri "x" gives true.
	 */
	private boolean isNewHtml(String html) {
		if (html != null && !html.equals(lastBadHtml)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A cache entry counts as present when its path, resolved by the cache service, names an
	 * existing file; a null or empty path or an unbound service gives false.
	 */
	private boolean isFileCached(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getItemPath(path)).exists();
	}

	/**
	 * Background reconciliation between the cache service's records and the playlist; it reads the
	 * screen's fields through activity, and onPostExecute redraws the rows when anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Radio110940 activity;

		@Override
		protected Boolean doInBackground(Void... params) {

			boolean changed = false;

			if (activity.playlist != null
					&& activity.audioCacheService != null) {

				// Both settings are read once at the start of the run and applied to every item.
				boolean cachingEnabled = NetworkState.isExternalStorageAvailable();
				boolean queueingEnabled = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean needSync = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service is on another playlist, an empty placeholder item is used
					// so no row is treated as current.
					AudioItem currentItem = needSync ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); ++i) {

						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);

						if (activity.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							// A record flagged downloaded whose file is gone, or with caching off,
							// is unflagged; a record in DOWNLOADED state without the flag is
							// flagged when its file exists, otherwise reset to NONE.
							if (cacheItem.downloaded) {

								// the cached file is gone or caching is off
								if (!cachingEnabled || !activity.isFileCached(cacheItem.fileName)) {
									activity.audioCacheService.setItemDownloaded(uri, false);
									changed = true;
								}

							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

								if (cachingEnabled && activity.isFileCached(cacheItem.fileName)) {
									activity.audioCacheService.setItemDownloaded(
											uri, true);
								} else {
									activity.audioCacheService.setItemStatus(
											uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// Queued downloads are re-enqueued when downloads are allowed and the
							// item is downloadable and not a live stream.
							if (queueingEnabled && state == CacheItem.CacheState.QUEUED) {

								// requeue the download
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService
											.enqueueDownload(item.uri);
								}

							} else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
									&& (!needSync || !isCurrentItem)) {

								// only the current item can be playing
								activity.audioCacheService.setItemStatus(
										uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}

						}

						// mirror the player's state on the current item
						if (needSync && isCurrentItem) {

							// The current item takes STREAMING or PLAYING from the service while
							// playing, PAUSED while paused; other service states leave its record
							// alone.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService
											.setItemStatus(uri,
													CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(uri,
											CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(uri,
										CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}

				} else {
					// Without a bound audio service only the downloaded-flag reconciliation runs;
					// queue and playback states are left untouched.
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); ++i) {

						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;

						if (activity.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.downloaded) {

								// the cached file is gone or caching is off
								if (!cachingEnabled || !activity.isFileCached(cacheItem.fileName)) {
									activity.audioCacheService.setItemDownloaded(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

								if (cachingEnabled && activity.isFileCached(cacheItem.fileName)) {
									activity.audioCacheService
											.setItemDownloaded(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(
											uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			if (!isCancelled()) {
				if (changed.booleanValue()) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Polls the service's position once a second while it plays, writing the seek bar and elapsed
	 * time; a position of -1 shows 0:00, and the chain ends when the service stops playing.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// The runnable reposts itself through whichever view exists, the seek bar
						// or the time label.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTime(TimeFormatter.format(position));
					} else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * True when the service is bound, a playlist is loaded, and the local playlist matches the one
	 * the service holds.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Brings the controls up to date from the service when it plays this playlist: title if not
	 * yet shown, elapsed time, polling and button visibility; otherwise nothing changes.
	 */
	private void refreshPlaybackUi() {
		if (audioService == null || !isPlayingThisPlaylist()) {
			return;
		}

		if (audioService.isActive()) {

			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			int position = audioService.getPosition();
			if (position != -1) {
				setCurrentTime(TimeFormatter.format(position));
			} else {
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying() && timeCurrentView != null) {
				// Removing before posting keeps a single polling chain; two calls in a row still
				// leave one pending runnable.
				timeCurrentView.removeCallbacks(progressRunnable);
				timeCurrentView.postDelayed(progressRunnable, 1000);
			}
		} else {
			setCurrentTime("0:00");
		}

		// which buttons are visible and which are gone is determined here
		updateControlButtons(audioService.isPlaying());
	}

	/**
	 * The label is found lazily, since onStop may have been called and the view cache is refilled
	 * on demand.
	 */
	private void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void setTrackTitle(String text) {
		// Recorded first, so the text is kept for the saved state even when the title view cannot
		// be found.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code requestWriteSettings uses for the system write-settings screen;
		// with permission now granted a pending request resumes, otherwise it is cleared.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestRingtone(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 are the menu's ringtone, notification and alarm groups; they
		// map to setRingtone types 1, 2 and 4, the values getRingtoneTypeName accepts. Pending
		// fields are cleared after every path.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemIndex, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemIndex, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onToolbarSwatchReady(final int selectedColor, final int tintColor) {
		if (selectedColor != -1) {
			swatchColor = selectedColor;
			LinearLayout panel = (LinearLayout)findViewById(R.id.music_controls);
			if (panel != null) {
				panel.setBackgroundColor(swatchColor);
			}
		}
		applyThemeColor(tintColor);
	}

	/**
	 * Colours the play, pause and stop icons and both labels; the accent is derived from the
	 * toolbar theme's secondary colour when the theme attribute resolves, else it equals the text
	 * colour.
	 */
	private void applyThemeColor(final int tintColor) {
		// -1 takes the text color from the toolbar theme
		if (tintColor == -1) {
			int themeResId = ThemeUtils.getThemeResId(this,
					R.attr.toolbar_theme);
			if (themeResId != 0) {
				textColor = ThemeUtils.getForegroundColor(
						ThemeUtils.resolveColor(this, themeResId));
			}
		} else {
			textColor = tintColor;
		}

		accentColor = textColor;
		int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (attr != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveColor(this, attr), textColor);
		}

		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(textColor);
		}

		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(textColor);
		}

		iv = (ImageView) findViewById(R.id.stop);
		if (iv != null) {
			iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pause is shown in place of play only when playing is true and the service holds this
	 * playlist; the stop button's visibility is not touched.
	 */
	private void updateControlButtons(boolean playing) {

		boolean showPause = false;
		if (playing && isPlayingThisPlaylist()) {
			showPause = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Attaches the adapter on first call and swaps its playlist afterwards, restores the saved
	 * scroll row, then consumes a pending auto-play if the service is already bound.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio110940));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// restore the saved list position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// start a pending auto play unless the service is paused on this playlist
		if (playlist != null && audioService != null) {
			// Same rule as onServiceConnected: auto-play when the service is stopped, or paused on
			// a different playlist.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				boolean resume = audioService.isStopped();
				if (resume || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
			// With no explicit track and no pending auto-play nothing more is done; when the
			// service is not yet bound both flags stay set for onServiceConnected.
			if (!autoPlayPending) {
				return;
			}
			boolean samePlaylist = playlist.matches(audioService.getPlaylist());
			boolean resume = audioService.isStopped();
			if (resume || (audioService.isPaused() && !samePlaylist)) {
				playTrack(0);
			}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Hands the manager an expander for this playlist path through its static holder and asks it
	 * to expand from the resource arrays and save the result; PLAYLIST_EXPANDED or ERROR_EXPANDING
	 * later stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.fenvanix.texasusa.Radio110940.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio110940_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio110940/radio_playlist_481928_504518_110940";
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio110940_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio110940_track_files);
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio110940_track_titles);
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio110940_track_descriptions);
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio110940_track_types);
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME",
				"Radio110940_playlist.json");
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Before the menu exists refreshItem is null, so the request is remembered and replayed by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Makes index current, then, when the adapter has an item there and the service is known,
	 * hands over the playlist and sends a play intent with the track index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(
					audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view makes refreshPlaybackUi write the new now-playing
			// text.
			trackTitleView = null;
			// If the connection dropped, the play intent doubles as the bind intent and the
			// controls refresh when onServiceConnected fires.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlaybackUi();
		}
	}

	/**
	 * Fills dialogs each time they are shown: id 2 copies the stored track fields into the info
	 * view, and id 3, the progress dialog, starts the task that fetches the info.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			if (!trackInfoShowing || trackInfoView == null) {
				return;
			}

			TextView trackTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (trackTitleText != null) {
				String text = (trackTitle == null || trackTitle.length() <= 0) ? getString(R.string.track_has_no_title)
						: trackTitle;
				trackTitleText.setText(text);
			}

			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);

			TextView trackText = (TextView) trackInfoView
					.findViewById(R.id.artist_text);
			// Each section repeats this rule: a non-empty value shows its heading, divider and
			// text; an empty or null value hides all three.
			if (trackArtist != null && trackArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (trackText != null) {
					trackText.setText(trackArtist);
					trackText.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (trackText != null) {
					trackText.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);

			trackText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackAlbum != null && trackAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (trackText != null) {
					trackText.setText(trackAlbum);
					trackText.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (trackText != null) {
					trackText.setVisibility(View.GONE);
				}
			}


			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);

			trackText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackYear != null && trackYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (trackText != null) {
					trackText.setText(trackYear);
					trackText.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (trackText != null) {
					trackText.setVisibility(View.GONE);
				}
			}


			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);

			trackText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackShoutcast != null && trackShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (trackText != null) {
					trackText.setText(trackShoutcast);
					trackText.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (trackText != null) {
					trackText.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);

			trackText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackDescription != null && trackDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (trackText != null) {
					trackText.setText(trackDescription);
					trackText.setVisibility(View.VISIBLE);

					// restore the scroll position of a long description
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll runs after layout, when the description has its
						// height and the saved offset can be reached.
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
				if (trackText != null) {
					trackText.setVisibility(View.GONE);
				}
			}
			break;
		case 3:
			// gettingTrackInfo is set by the context menu before showDialog(3); without it nothing
			// is fetched.
			if (gettingTrackInfo != null) {
				final AudioItem finalItem = gettingTrackInfo;

				if (finalItem.type.isLiveStream()) {

					// live streams are only queried if their page wasn't bad last time
					if (isNewHtml(finalItem.uri)) {
						StreamInfoTask.ResultListener _listener = new Radio110940$15(this, finalItem);
	
						gettingTrackInfo = finalItem;
						StreamInfoTask streamTask = new StreamInfoTask(_listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { finalItem.uri });
					} else {
						showTrackInfo(finalItem, StreamInfo.empty());
					}

				} else {
					gettingTrackInfo = finalItem;
					TrackInfoCallback _listener = new Radio110940$16(this, finalItem);

					if (finalItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(_listener);
						trackInfoTask = assetTask;
						try {
							String realName = finalItem.uri;
							// Asset items are opened relative to the playlist's folder when it is
							// non-empty, e.g. folder "radio" and uri "a.mp3" give "radio/a.mp3".
							String assetFolder = playlist != null ? playlist.folder : null;
							if (assetFolder != null && !"".equals(assetFolder)) {
								realName = assetFolder + "/" + realName;
							}
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(realName) });
						} catch (IOException e) {
							// When the asset cannot be opened the dialog still appears, posted to
							// run after this method returns, with no stream info.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(finalItem, null);
									}
								});
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(_listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { finalItem.uri });
					}
				}
	
			} else {
				// Without an item there is nothing to fetch. The progress dialog is removed once
				// this call returns, with a toast that no track info was got.
				if (handler != null) {
					handler.post(new Radio110940$18(this));
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Creates the two dialogs: id 2 is the track-info alert built around trackInfoView, whose OK
	 * and cancel clear trackInfoShowing; id 3 is an indeterminate progress dialog whose cancel
	 * stops the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2: {
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									trackInfoShowing = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							trackInfoShowing = false;
						}
					})
					.create();
		}
		case 3: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfo = null;
						// Removing the dialog makes the next showDialog(3) build a new one and run
						// onPrepareDialog again.
						removeDialog(3);
					}
				}
			});
			return dialog;
		}
		default:
			return super.onCreateDialog(id);
		}

	}

	/**
	 * Called when a fetch finishes; the fields are cleared at once and the dialog swap is posted
	 * to the main handler: the progress dialog is removed, fields filled, scroll reset and the
	 * info dialog shown.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		gettingTrackInfo = null;
		trackInfoTask = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					populateTrackInfo(item, info);
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Turns an item and optional stream info into the dialog fields; with info the title becomes
	 * item title, two line separators, then the song title, and the stream statistics go into
	 * trackShoutcast.
	 */
	private void populateTrackInfo(AudioItem item, StreamInfo info) {
		String infoText;
		if (info != null && info != StreamInfo.empty()) {
			String newline = System.getProperty("line.separator");
			trackTitle = info.getSongTitle().length() > 0
					? item.title + newline + newline + info.getSongTitle()
					: item.title;
			// A non-zero status reads as online, zero as offline.
			String statusText = getString(info.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline);
			infoText = statusText
					+ newline
					+ getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners),
							Integer.valueOf(info.uniqueListeners)) + newline
					+ getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners)) + newline
					+ getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners)) + newline
					+ getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate));
		} else {
			trackTitle = item.title;
			infoText = "";
		}
		trackShoutcast = infoText;
		// Artist, album and year are blanked, so their dialog sections are hidden.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int vid = view.getId();
		Intent playerIntent = null;

		switch (vid) {

		case R.id.play:
			if (audioService == null) {
				break;
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			playerIntent = new Intent(
					audioService.getPlayAction(), null, this,
					audioService.getClass());
			playerIntent.putExtra(
					"com.fenvanix.texasusa.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
			playerIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE",
					3);
			startService(playerIntent);

			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.pause:
			if (audioService == null) {
				break;
			}
			playerIntent = new Intent(
					audioService.getPauseAction(), null, this, audioService.getClass());
			startService(playerIntent);
			break;
		case R.id.stop:
			if (audioService == null) {
				break;
			}
			playerIntent = new Intent(
					audioService.getStopAction(), null, this, audioService.getClass());
			startService(playerIntent);
			break;
		case R.id.prev:
			if (isPlayingThisPlaylist()) {
				playerIntent = new Intent(
						audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(playerIntent);

			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.next:
			if (isPlayingThisPlaylist()) {
				playerIntent = new Intent(
						audioService.getNextAction(), null, this, audioService.getClass());
				startService(playerIntent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.indicator_shuffle:
			// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
			break;
		case R.id.indicator_repeat:
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
			// local playlist's mode or OFF when none is loaded.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
			break;

		}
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio110940_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this,
				"material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Returns "radio_event", built by lower-casing "Radio".
	 */
	private static String getEventName() {
		String _eventName = "Radio";
		_eventName = _eventName.toLowerCase();
		return _eventName + "_event";
	}

	/**
	 * No telephony service counts as having telephony; a phone type of NONE reports false.
	 */
	private boolean hasTelephony() {
		boolean _hasTelephony = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			if ((tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
				_hasTelephony = false;
			}
		}
		return _hasTelephony;
	}

	/**
	 * Negative rows are ignored; other rows start playback of that track.
	 */
	@Override
	public void onItemClick(int row) {
		if (row < 0) {
			return;
		}
		playTrack(row);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, index, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0,
						R.string.audio_context_menu_share);
			}
			// Download, download-and-play, cancel and delete appear only for downloadable items
			// that are not live streams.
			if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
				menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, index, 0, R.string.audio_context_menu_download);
				menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
				menu.add(19, index, 0, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The row index travels as the item id; -1 means the item did not come from this row menu.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		case 1:

			// ringtone
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestRingtone(1, index);
				} else {
					requestWriteSettings(1, index);
				}
			}
			break;
		case 2:

			// notification sound
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestRingtone(2, index);
				} else {
					requestWriteSettings(2, index);
				}
			}
			break;
		case 3:

			// alarm sound
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestRingtone(3, index);
				} else {
					requestWriteSettings(3, index);
				}
			}
			break;
		case 4: {

			// share
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				} else {
					AudioItem sharedItem = playlist.getItem(index);
					if (sharedItem == null) {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					} else {
						String listeningTo = getListeningToText(sharedItem);
						if (listeningTo.length() == 0) {
							listeningTo = getString(R.string.listening_to,
									AppUtils.getAppName(this, appAccentColor));
						}
						shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
					}
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		}

		case 6: {

			// track info
			if (playlist != null) {
				AudioItem loadingItem = playlist.getItem(index);
				if (loadingItem != null) {
					loadingItem.type.isLiveStream();
					// Set before showDialog(3) because onPrepareDialog reads it to start the
					// fetch.
					gettingTrackInfo = loadingItem;
					showDialog(3);
				}
			}
			break;
		}
		case 11: {

			// download the item, then play it
			if (playlist == null) {
				break;
			}
			AudioItem downloadItem = playlist.getItem(index);
			if (downloadItem == null
					|| !downloadItem.isDownloadable()
					|| downloadItem.type.isLiveStream()) {
				break;
			}
			// Download-and-play: a play intent for this track, wrapped as a PendingIntent with a
			// fresh request code, plus a PendingIntent that reloads the playlist file, is given to
			// the cache service to fire once the download finishes.
			int streamRequestCode = RequestCodes.next();
			Playlist queuePlaylist = playlist;
			String title = downloadItem.title;
			Intent streamIntent = new Intent("com.fenvanix.texasusa.audio.action.PLAY",
					null, this, AudioService.class);
			streamIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", index);
			streamIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
			if (queuePlaylist != null) {
				streamIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_ID",
						queuePlaylist.id);
			}
			streamIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_MANAGER_PREFIX",
					Radio110940_PlaylistManager.getActionPrefix());
			if (title != null && !title.isEmpty()) {
				streamIntent.putExtra("com.fenvanix.texasusa.extra.TITLE", title);
			}
			Intent playlistLoadIntent = Radio110940_PlaylistManager
					.createLoadIntent(this, "Radio110940_playlist.json");
			streamIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this, RequestCodes.next(),
							playlistLoadIntent, 0));
			PendingIntent streamPendingIntent = PendingIntent.getService(this,
					streamRequestCode, streamIntent, 0);
			if (streamPendingIntent == null) {
				Toast.makeText(this, R.string.error_unable_to_start_audio_service,
						Toast.LENGTH_LONG).show();
				// Returns straight away when the PendingIntent cannot be created; the toast
				// explains why.
				return true;
			}
			if (audioCacheService != null) {
				audioCacheService.download(downloadItem.uri,
												   false, true,
												   streamPendingIntent);
			} else {
				// Without a bound cache service the download is requested through a service intent
				// carrying the same autoplay intent.
				Intent cacheIntent = new Intent(
						"com.fenvanix.texasusa.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", downloadItem.uri);
				cacheIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", true);
				cacheIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY_INTENT",
						streamPendingIntent);
				startService(cacheIntent);
			}
			getEventName();
			getActivityTitleForAnalytics();
			break;
		}
		case 12: {

			// cache item
			if (playlist == null) {
				break;
			}
			AudioItem cacheItem = playlist.getItem(index);
			if (cacheItem == null
					|| !cacheItem.isDownloadable()
					|| cacheItem.type.isLiveStream()) {
				break;
			}
			// Plain download: a bound cache service enqueues it; otherwise a DOWNLOAD intent with
			// autoplay off is sent.
			if (audioCacheService != null) {
				audioCacheService.enqueueDownload(cacheItem.uri);
			} else {
				Intent cacheIntent = new Intent(
						"com.fenvanix.texasusa.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", cacheItem.uri);
				cacheIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", false);
				startService(cacheIntent);
			}
			break;
		}
		case 13: {

			// cancel the download
			if (playlist == null || audioCacheService == null) {
				break;
			}
			AudioItem clearItem = playlist.getItem(index);
			if (clearItem != null) {
				audioCacheService.cancelDownload(clearItem.uri);
			}
			break;
		}
		case 19: {

			// delete the cached file
			if (playlist == null) {
				break;
			}
			AudioItem uncacheItem = playlist.getItem(index);
			if (uncacheItem != null) {
				// Deletion goes to the bound cache service directly or, when unbound, through a
				// DELETE intent.
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(uncacheItem.uri);
				} else {
					Intent cacheIntent = new Intent(
							"com.fenvanix.texasusa.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", uncacheItem.uri);
					startService(cacheIntent);
				}
			}
			break;
		}
		case 14:
		case 15:
			// play selected
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 18: {

			// remove the cache entry, stopping playback first if this track is playing
			if (audioService == null || playlist == null) {
				break;
			}
			// Resets saved progress for the row; if the service is playing this row its position
			// is reset too, and the list is redrawn when something was reset.
			boolean removed = false;
			boolean playlistPlaying = playlist
					.matches(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index);
			if (playlistPlaying) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				audioService.resetPosition();
				if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getUri(index), 0);
				}
				removed = true;
			} else if (audioCacheService != null) {
				audioCacheService.setItemProgress(playlist.getUri(index), 0);
				removed = true;
			}
			if (removed) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			break;
		}
		case 16: {

			// pause if this track is playing, otherwise no-op
			if (audioService == null || playlist == null) {
				break;
			}
			// Pause and stop act only when the service holds this playlist with this row as
			// current.
			boolean playlistPlaying = playlist
					.matches(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index);
			if (!playlistPlaying) {
				break;
			}
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(pauseIntent);
			break;
		}
		case 17: {

			// stop if this track is playing, otherwise no-op
			if (audioService == null || playlist == null) {
				break;
			}
			boolean playlistPlaying = playlist
					.matches(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index);
			if (!playlistPlaying) {
				break;
			}
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(stopIntent);
			break;
		}
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Remembers the request, then asks for confirmation; OK opens the system write-settings screen
	 * for this package with request code 50, and its result returns in onActivityResult.
	 */
	private void requestWriteSettings(final int type, final int index) {
		pendingRequestCode = type;
		pendingItemIndex = index;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.fenvanix.texasusa"));
							startActivityForResult(intent, 50);
							break;
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * One listener serves both buttons; the which argument tells positive from negative.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Sets the sound once storage write permission is held; otherwise shows a rationale dialog or
	 * requests it directly, with the type as request code so onRequestPermissionsResult can map it
	 * back. Pending fields stay set until the result arrives.
	 */
	private void requestRingtone(final int type, final int index) {
		pendingRequestCode = type;
		pendingItemIndex = index;
		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Radio110940.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
									break;
								default:
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type);

		} else {
			switch (type) {
			case 1:
				setRingtone(index, 1);
				break;
			case 2:
				setRingtone(index, 2);
				break;
			case 3:
				setRingtone(index, 4);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Maps setRingtone's type values 1, 2 and 4 to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int msgId = 0;
		switch (type) {
		case 1:
			msgId = R.string.ringtone;
			break;
		case 2:
			msgId = R.string.notification_sound;
			break;
		case 4:
			msgId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(msgId);
	}

	/**
	 * Validates before delegating: external storage mounted, playlist loaded, valid row, not a
	 * live stream, and telephony present for a ringtone; then SetRingtoneService receives the
	 * item, folder and type.
	 */
	private void setRingtone(int index, int type) {

		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG)
					.show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			return;
		}

		AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (item != null) {
			if (item.type.isLiveStream()) {
				Toast.makeText(
						this,
						getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)), Toast.LENGTH_LONG)
						.show();
				return;
			}
		} else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		// if the type is ringtone and we have no cellular service
		if (!hasTelephony() && type == 1) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}

		Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
		ringtoneIntent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_ITEM", item);
		ringtoneIntent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		ringtoneIntent.putExtra("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_TYPE", type);
		startService(ringtoneIntent);
	}

	/**
	 * Builds the listening_to text for an item; example: title "Song", album "A", no artist, year
	 * "1999" gives "Song (A, 1999)", then a space and the uri when the item has a link. Without a
	 * title the uri alone is used.
	 */
	private String getListeningToText(AudioItem item) {

		String descriptionText = "";
		if (item != null) {

			// title
			if (item.title != null && item.title.length() > 0) {
				descriptionText = item.title;

				boolean hasAlbum = item.album != null
						&& item.album.length() > 0;

				boolean hasArtist = item.artist != null
						&& item.artist.length() > 0;

				boolean hasYear = item.year != null
						&& item.year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					descriptionText += " (";
					if (hasAlbum) {
						descriptionText += item.album;
						if (hasArtist) {
							descriptionText += ", " + item.artist;
						}
						if (hasYear) {
							descriptionText += ", " + item.year;
						}
					} else if (hasArtist) {
						descriptionText += item.artist;
						if (hasYear) {
							descriptionText += ", " + item.year;
						}
					} else if (hasYear) {
						descriptionText += item.year;
					}
					descriptionText += ")";
				}

				// append the link when the item has one to share
				if (item.hasLink()) {
					if (descriptionText.length() > 0) {
						descriptionText += " ";
					}
					descriptionText += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					descriptionText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, descriptionText);
	}

}
