/*
 * A screen that lists radio and audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, mostly by sending it start-service intents with a track index. It also binds
 * AudioCacheService to read and repair download state, and runs a background CacheSyncTask after
 * each cache binding. For expandable track lists, the playlist comes from
 * Radio110947_PlaylistManager, which loads, expands and saves a JSON file and reports back through
 * local broadcasts handled by PlaylistManagerReceiver. Playback state reaches the UI through
 * AudioServiceReceiver broadcasts and a self-rescheduling progress runnable. Context-menu actions
 * cover track info dialogs, downloads, sharing and setting ringtones, the last after a two-step
 * write-settings and storage permission flow.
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
 * The activity listens for its own control buttons and is passed three times to PlaylistAdapter,
 * as the row click listener, the context-menu listener and the context.
 */
public class Radio110947 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen tagged
	 * "material" can be reached.
	 */
	static private AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
	static private boolean defaultEnabled = true;

	// Playlist
	private Playlist playlist;

	// Playback
	private CacheServiceHolder pendingCacheRequest;
	/**
	 * Set only once cacheConnection connects and left null otherwise. Download, delete and cancel
	 * actions fall back to intents sent to the service class when this is null.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Filled in by audioConnection and cleared in onDestroy. Almost every UI path null-checks it,
	 * because broadcasts and clicks can arrive before binding completes.
	 */
	private AudioService audioService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackSource = PlayerType.STREAM;

	// UI
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * A new task is created on each cache binding and cancelled in onStop, so no sync outlives a
	 * visible session.
	 */
	private CacheSyncTask cacheTask;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Inflated by dialog 2. onSaveInstanceState reads the scroll position back out of it.
	 */
	private View infoView;

	/**
	 * Scroll offset of the info dialog. It is restored from state and applied by a posted scrollTo
	 * once the description is filled in.
	 */
	int infoScrollY;

	/**
	 * These info fields are the contents of dialog 2. showTrackInfo writes them and
	 * onPrepareDialog reads them, and they are saved and restored so the dialog survives
	 * recreation.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;

	/**
	 * serviceBinding is set before bindService so onStart does not issue a second bind while one
	 * is in flight. onStop resets both flags only when the service was bound.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * True only between cacheConnection connecting and onStop unbinding or the service
	 * disconnecting.
	 */
	private boolean cacheBound;

	/**
	 * The track whose info is being fetched. It is parcelled under "GettingTrackInfo" so a
	 * recreated activity reopens the progress dialog for it.
	 */
	AudioItem pendingItem;
	/**
	 * Holds a StreamInfoTask, AssetInfoTask or RemoteInfoTask, depending on the item. It is
	 * cancelled on destroy and when the progress dialog is cancelled.
	 */
	TrackInfoTask infoTask;

	/**
	 * isDifferentFromLast compares stream URLs against this value. When they are equal, the stream
	 * fetch is skipped and empty tag info is shown instead. It is volatile because it may be read
	 * from a thread other than the main one.
	 */
	volatile String lastRejectedUrl;

	protected RecyclerView recyclerView;

	/**
	 * Looked up only in the Stopped branch and nulled in onStop. The progress code has a separate
	 * path for when it is null.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Last text shown in the title view, kept even when the view is missing so it can be saved and
	 * restored.
	 */
	private String statusText;
	private int controlsBackgroundColor;

	/**
	 * Records that the refresh spinner should start as soon as the refresh menu item exists.
	 * onCreateOptionsMenu consumes it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu item is kept. It is true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;

	/**
	 * Both values use -1 for nothing pending. Codes 1, 2 and 3 mean ringtone, notification and
	 * alarm. They carry the request across the write-settings screen and the storage permission
	 * prompt.
	 */
	private int pendingPermissionCode = -1;
	private int pendingItemIndex = -1;

	private MenuItem refreshItem;
	protected LinearLayoutManager layoutManager;
	/**
	 * One-shot autoplay requests. Whichever runs first with both a playlist and a bound service,
	 * onServiceConnected or refreshPlaylistView, consumes them. A track index of -1 means none.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	/**
	 * -1 means not resolved yet; onCreate resolves it from AppUtils.
	 */
	int accentColor = -1;
	/**
	 * Reused so rapid toggles replace the text of one toast rather than queueing several.
	 */
	private Toast toast = null;
	/**
	 * Starting value until applyThemeColor overwrites it.
	 */
	private int themeColor = -536870913;
	private int toolbarColor = -536870913;

	/**
	 * With these set to false, the matching context-menu entries are never added and their
	 * handlers do nothing. Sharing is enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean alarmAllowed = false;
	private boolean notificationAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	private int lastRotation = -1;
	/**
	 * Set true when a configuration change retains the instance, and reset in onPause.
	 */
	private boolean retainingInstance;

	// tracks current visibility for blinking effect
	private boolean timeBlinkVisible = false;

	/**
	 * On connect, the activity syncs its playlist with the service, restarts the pause blinker and
	 * runs any pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {

			// The binder carries a reference to the service. The null checks that follow cover a
			// reference that yields nothing.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();
			// If the service is paused on this playlist, the time label resumes blinking after
			// reconnection.
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (progressBlinker != null) {
						progressBlinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks gets this activity's playlist, with autoplay off, so it
				// has something to play later.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay( false);
				} else {
					if (playlist.matches(servicePlaylist)) {
						// switch over to the service playlist to make sure any
						// saved state is retained
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay( false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}

					}
				}

				// Autoplay only starts when the service is idle for this screen. Example: the
				// service is paused on another playlist, so serviceIdle is true and the track
				// starts. The service is paused on this playlist, so it is false and the paused
				// session is kept.
				boolean serviceIdle = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				// An explicit track index takes priority over plain autoplay. Both flags are
				// cleared even when nothing starts, so autoplay is tried once per creation.
				if (autoPlayTrack >= 0) {
					if (serviceIdle) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (serviceIdle) {
						playTrack( 0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache is selected and this screen's cache file is loaded before the sync
	 * task starts, so the task sees current entries.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadCache("Radio110947_cache.dat");
			// radio must be set before execute, because doInBackground reads every field through
			// it.
			cacheTask = new CacheSyncTask();
			cacheTask.radio = Radio110947.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Forgetting any queued request keeps it from being issued against a dead connection.
			cacheBound = false;
			pendingCacheRequest = null;
		}
	};

	/**
	 * Created during field initialisation on the main thread, so posted runnables run on the UI
	 * thread.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Shows the service position and reposts itself every 1000 ms only while the service is
	 * playing, so the loop ends by itself on pause or stop. A position of -1 is shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setTimeText(TimeFormatter.format(progress));
					} else {
						// The seek bar receives -1 here as well; only the label is normalised.
						seekBar.setProgress(progress);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}

				} else {
					int progress = audioService.getPosition();
					if (progress != -1) {
						setTimeText(TimeFormatter.format(progress));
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

	/**
	 * True while dialog 2 is on screen. Its OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Cached once because onStart and onStop register and unregister the three receivers
		// through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio110947_activity_title);

		// UI initialization
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			// Make sure the inflated layout keeps the same id
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);

			View inflated = musicControls.inflate();
			// If inflation yields nothing, the stub is hidden so it takes no space.
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// The buttons are fetched lazily and wired to onClick. updateControlVisibility uses the
		// same lazy lookup.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener( this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener( this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener( this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Every adapter change goes through setPlaylist or notifyDataSetChanged, so the fixed-size
		// hint holds.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppUtils.getAccentColor(this);
		}

		// true while track info is shown or being fetched
		boolean trackInfoPending = false;

		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// The stored URL returns under the same key that onSaveInstanceState writes.
			lastRejectedUrl = savedInstanceState.getString("LastBad7Html");

			// A parcelled pending item means the fetch was interrupted, so it counts as pending
			// info.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}

			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;

		Intent intent = getIntent();
		if (intent != null) {
			// The AutoPlayTrack extra is honoured only on a fresh creation. After recreation it is
			// forced to -1 so a rotation does not restart playback.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay applies to a fresh launch, unless the launch came from the playback
		// notification.
		if (savedInstanceState == null && !fromNotification) {
			autoPlayPending = true;
		} else {
			autoPlayPending = false;
		}

		// When the manager is idle, the playlist source is chosen. Expandable resources go through
		// the manager's JSON file, with a max age of 86400000 ms (24 hours) unless info is
		// pending. Otherwise the playlist is built straight from resource arrays.
		if (!Radio110947_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio110947_track_types, R.array.Radio110947_track_files);
			if (playlistExpandable) {
				// playlist will be loaded/saved from service
				needRefreshAction = true;
				loadPlaylist(trackInfoPending || showingTrackInfo ? 0L : 86400000L);
			} else {
				// The builder combines a path, four resource arrays, the current shuffle order and
				// repeat OFF into a playlist owned by this class.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio110947/radio_playlist_481928_504518_110947";
				expander = expander.withResources(this, R.array.Radio110947_track_files, R.array.Radio110947_track_titles, R.array.Radio110947_track_descriptions, R.array.Radio110947_track_types);
				expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				refreshPlaylistView();
			}
		} else {
			// this instance info
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio110947_track_types, R.array.Radio110947_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio110947_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// The starting rotation is recorded for later comparison.
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColor derive the colour from the toolbar theme until a swatch
		// arrives.
		applyThemeColor(-1);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * A vibrantColor of -1 means no swatch colour, so the controls keep their background. The
	 * theme colour is still applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int themeColor) {
		if (vibrantColor != -1) {
			controlsBackgroundColor = vibrantColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(controlsBackgroundColor);
			}
		}

		applyThemeColor(themeColor);
	}

	/**
	 * A primaryColor of -1 means derive the foreground colour from the toolbar theme. If that
	 * theme is 0, themeColor keeps its previous value. The result tints the play, pause and stop
	 * icons and the title and time text; toolbarColor becomes the theme's secondary colour.
	 */
	private void applyThemeColor(int primaryColor) {
		if (primaryColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveColor(this, toolbarTheme));
				themeColor = primaryColor;
			}
		} else {
			themeColor = primaryColor;
		}

		toolbarColor = themeColor;

		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			toolbarColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveColor(this, toolbarTheme), themeColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(themeColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(themeColor);
		}

		ImageView stopIcon = (ImageView) findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio110947_activity_title);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. It restores the
	 * list scroll position, then runs any pending autoplay, since the playlist can arrive after
	 * the service.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio110947));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences is this activity's private file, which savePlaybackState writes. The
		// shuffle and repeat modes go to the separate file returned by getPrefs.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// make sure current playlist matches service playlist
				boolean serviceMatch = playlist.matches(audioService.getPlaylist());
				// Autoplay only starts if the service is stopped, or is paused on a different
				// playlist. A paused session of this same playlist is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !serviceMatch)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				// make sure current playlist matches service playlist
				boolean serviceMatch = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceMatch)) {
					playTrack( 0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * A named preferences file shared with other screens that open it by the same name.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.fenvanix.texasusa.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Order of precedence: the local playlist's mode, then the service's mode, then SEQUENTIAL
	 * when neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistOrder() {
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

	/**
	 * Writes the mode to the local and the service playlist, which may be the same object, and
	 * persists it under "PLAYLIST_MODE" with a synchronous commit. A null or empty description
	 * shows no toast; the options menu passes null.
	 */
	private void setPlaylistOrder(Playlist.ShuffleMode shuffleMode, String toastDescription) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastDescription != null && toastDescription.length() > 0) {
			showToast(toastDescription);
		}
	}

	/**
	 * Same pattern as setPlaylistOrder: the service, the local playlist and the "REPEAT_MODE"
	 * preference are updated together.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastDescription) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastDescription != null && toastDescription.length() > 0) {
			showToast(toastDescription);
		}
	}

	/**
	 * Runs only when the layout manager exists. It stores the first fully visible row, the
	 * playback state name and the current track index.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, and
			// position 0 is stored then.
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {

					editor.putInt("listIndex", firstVisiblePosition);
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
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack( position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * statusText is updated even when the view is missing, so saved state still holds the latest
	 * text.
	 */
	private void setTrackTitle(String trackInfo) {
		statusText = trackInfo;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(trackInfo);
		}
	}

	/**
	 * The view is looked up lazily because onStop clears some cached views.
	 */
	private void setTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Sets the index on the playlist first so the service receives it already positioned. Nothing
	 * happens without an adapter item or a service.
	 */
	private void playTrack( int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay( false);

				// The play action carries the track index as TRACK_INDEX.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", index);
				startService(intent);

				// Clearing the cached view makes refreshPlaybackUi re-read the now-playing title,
				// because it only sets the title when this view is null.
				trackTitleView = null;
				// When not yet bound, the same play intent is used to bind, and the UI refresh
				// happens later in onServiceConnected.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty fields. Example: title "Song",
	 * artist "A", year "1999" gives "Song (A, 1999)". Only album "B" gives "Song (B)". No extra
	 * fields gives "Song". A link uri is appended after a space. An empty title falls back to the
	 * uri alone. The result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				if (audioItem.hasLink()) {
					nowPlaying = (title.length() > 0 ? title + " " : title) + audioItem.uri;
				} else {
					nowPlaying = title;
				}
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					nowPlaying = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				// The play button resumes at the playlist's current index, or at 0 when there is
				// no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// When the service holds this playlist, it moves the track. Otherwise only the
				// local cursor moves and the list is redrawn to show it. isPlayingPlaylist ensures
				// audioService is non-null here.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
			} else if (viewId == R.id.indicator_shuffle) {
				// toggle state
				if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// toggle state
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * A null URL returns false, so it is treated like the last rejected URL and gets empty info.
	 */
	private boolean isDifferentFromLast(String url) {
		return (url != null && !url.equals(lastRejectedUrl));
	}

	/**
	 * True only when the cache service is bound, the path is non-empty and the file at the
	 * service's resolved path exists.
	 */
	private boolean cachedFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getItemPath(path)).exists();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves everything needed to rebuild the info dialogs, the title text and the refresh state
	 * after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastRejectedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read only while the dialog is showing; otherwise the key is not
		// written and restore defaults to 0.
		if (showingTrackInfo && infoView != null) {
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}


	/**
	 * The menu item id is the track index, and the group selects the action, matching the groups
	 * added in onCreateItemContextMenu. Any recognised group returns true even when its guard
	 * skips the action; unknown groups and an id of -1 go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id != -1) {
			int group = item.getGroupId();
			if (group == 6) {
				// track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// pendingItem must be set before showDialog(3), because onPrepareDialog
						// reads it to start the fetch.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
			} else if (group == 1) {
				// Ringtone setting first needs write-settings access, then storage permission, and
				// only then calls setRingtone. Both steps store the code and index for later
				// resumption.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						ensureStoragePermission(1, id);
					} else {
						requestWriteSettings(1, id);
					}
					return true;
				}
			} else if (group == 2) {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						ensureStoragePermission(2, id);
					} else {
						requestWriteSettings(2, id);
					}
					return true;
				}
			} else if (group == 3) {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						ensureStoragePermission(3, id);
					} else {
						requestWriteSettings(3, id);
					}
					return true;
				}
			} else if (group == 4) {
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							String nowPlaying = buildNowPlayingText(audioItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
			} else if (group == 11) {
				// download and play when finished
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets a new request code from RequestCodes so separate
						// downloads do not share or overwrite each other's intents.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						// The play intent is handed to the cache service, which can fire it when
						// the download finishes. It carries the track index, player type, playlist
						// id, manager prefix and optional title.
						Intent playIntent = new Intent("com.fenvanix.texasusa.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_MANAGER_PREFIX", Radio110947_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.fenvanix.texasusa.extra.TITLE", title);
						}
						// A nested PendingIntent lets the receiver reload this playlist's JSON
						// file before playing.
						Intent loadIntent = Radio110947_PlaylistManager.createLoadIntent(this, "Radio110947_playlist.json");
						playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// When bound, the cache service is called directly. Otherwise the same
						// request goes as a DOWNLOAD intent with AUTOPLAY set.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
						} else {
							Intent intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", true);
							intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
			} else if (group == 12) {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Plain download, with autoplay off in the intent fallback.
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(audioItem.uri);
						} else {
							Intent intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			} else if (group == 13) {
				// Cancelling is done only through a bound cache service; there is no intent
				// fallback.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
			} else if (group == 14 || group == 15) {
				playTrack(id);

				getEventName();
				getActivityTitleForAnalytics();
			} else if (group == 16) {
				if (audioService != null && playlist != null) {
					// Pause and stop act only when the service holds this playlist and the clicked
					// row is its current track.
					boolean currentOk = playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id);
					if (currentOk) {
						audioService.playerType = 3;
						audioService.setAutoPlay( false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
			} else if (group == 17) {
				if (audioService != null && playlist != null) {
					boolean currentOk = playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id);
					if (currentOk) {
						audioService.playerType = 3;
						audioService.setAutoPlay( false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
			} else if (group == 18) {
				// reset playback progress
				if (audioService != null && playlist != null) {
					// Resetting the current track rewinds the service and zeroes its cache
					// progress. Any other track only has its cache progress zeroed. The list is
					// redrawn when something changed.
					boolean currentOk = playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id);
					boolean refresh = false;
					if (currentOk) {
						audioService.playerType = 3;
						audioService.setAutoPlay( false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							String audioItemUrl = playlist.getUri(id);
							audioCacheService.setItemProgress(audioItemUrl, 0);
						}
						refresh = true;
					} else if (audioCacheService != null) {
						String audioItemUrl = playlist.getUri(id);
						audioCacheService.setItemProgress(audioItemUrl, 0);
						refresh = true;
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
			} else if (group == 19) {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
			} else {
				return super.onContextItemSelected(item);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the menu only for a valid index. The group ids chosen here are the ones
	 * onContextItemSelected dispatches on, with the track index as the item id.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {

		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);

				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, which setRingtone checks again.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
			// Download, cancel and delete entries appear only for downloadable items that are not
			// live streams.
			if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
				menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, index, 0, R.string.audio_context_menu_download);
				menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
				menu.add(19, index, 0, R.string.audio_context_menu_delete);
			}
		}

	}

	/**
	 * Evaluates to "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}


	/**
	 * The share item is pinned to the action bar. The refresh item is kept only when
	 * needRefreshAction is set, and a spinner requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible) {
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

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mi, menu, false);
	}

	/**
	 * The shuffle items leave handled false so super also sees them. The repeat items reach super
	 * only when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = true;

		if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else if (id == R.id.refresh) {
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
		} else if (id == R.id.shuffle_mode_off) {
			setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
		} else if (id == R.id.shuffle_mode_on) {
			setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
		} else if (id == R.id.share) {
			String nowPlaying = "";
			// An active service provides the text, except for the no_track placeholder, with the
			// current item's link appended. Otherwise the playlist's current item is used. The app
			// name is the last fallback.
			if (audioService != null && audioService.isActive()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasLink()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += currentItem.uri;
				}
			} else if (playlist != null) {
				int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					nowPlaying = buildNowPlayingText(audioItem);
				}
			}

			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(shareIntent);
		} else {
			handled = false;
		}

		return (handled) ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Scroll and playback state are saved each time the screen loses focus.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Cancelling the info task and dropping references keeps late callbacks from reaching this
	 * instance.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Binds the audio service, sending it a START action with PLAYER_TYPE 3, and binds the cache
	 * service. It registers the three local receivers, each guarded by null so repeated starts do
	 * not register twice; onStop unregisters them and nulls them again.
	 */
	@Override
	protected void onStart() {
		// start up audio player if not running
		super.onStart();

		playbackSource = PodcastPreferences.getPlayerType(this);
		// bind to the audio service if not already bound or binding
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.fenvanix.texasusa.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// audio events
			IntentFilter audioFilter = new IntentFilter("com.fenvanix.texasusa.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.fenvanix.texasusa.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.fenvanix.texasusa.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.fenvanix.texasusa.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			// set ringtone events
			IntentFilter setRingtoneFilter = new IntentFilter("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.fenvanix.texasusa.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			// playlist events
			IntentFilter playlistManagerFilter = new IntentFilter("com.fenvanix.texasusa.Radio110947.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.fenvanix.texasusa.Radio110947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.fenvanix.texasusa.Radio110947.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.fenvanix.texasusa.Radio110947.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.fenvanix.texasusa.Radio110947.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// Does nothing until the service is connected; onServiceConnected repeats the call.
		refreshPlaybackUi();
	}

	/**
	 * Updates the UI only when the service holds this playlist. The progress runnable is removed
	 * before it is reposted so only one update chain runs. An inactive service shows "0:00".
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					String trackTitle = audioService.getNowPlayingText();
					setTrackTitle(trackTitle);
				}
				int progress = audioService.getPosition();
				if (progress != -1) {
					setTimeText(TimeFormatter.format(progress));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updateControlVisibility(audioService.isPlaying());
		}
	}

	/**
	 * Pause is shown only while playing this playlist; play is shown in every other case.
	 */
	private void updateControlVisibility(boolean playing) {
		boolean visible = playing && isPlayingPlaylist();
		int playVisibility = (visible) ? View.GONE : View.VISIBLE;
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playVisibility);
		}
		int pauseVisibility = (visible) ? View.VISIBLE : View.GONE;
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(pauseVisibility);
		}
	}

	/**
	 * True when the service holds a playlist matching this one, whether or not it is playing.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, cancels the sync,
	 * unbinds both services and unregisters the receivers. It forgets cached views and leaves the
	 * time label visible with its updater removed.
	 */
	@Override
	protected void onStop() {
		// clean up
		super.onStop();

		if (playlistExpandable) {
			if (!Radio110947_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = serviceBinding = false;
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

		trackTitleView = null;
		seekBar = null;
		if (progressBlinker != null && timeCurrentView != null) {
			progressBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		stopRefreshSpinner();
	}

	/**
	 * A missing TelephonyManager counts as telephony; only an explicit PHONE_TYPE_NONE counts as
	 * no phone.
	 */
	private boolean hasTelephony() {
		boolean result = false;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			result = true;
		}

		return result;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for ringtones only, telephony is present. Then
	 * SetRingtoneService receives the item, folder and type. Each failure shows its own toast.
	 */
	private void setRingtone(int index, final int ringtoneType) {
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					} else {
						String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws for any other type.
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		int resid = R.string.ringtone;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resid = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resid = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resid = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resid);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while fetching
	 * it. Both use the managed-dialog API, so onPrepareDialog runs on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				infoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(infoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int which) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
			}
			break;

			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancelling while fetching stops the task, forgets the item and removes the
				// dialog so the next show builds and prepares a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;

							removeDialog(3);
						}
					}
				});

				dialog = progressDialog;
			}
			break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each time dialog 3 shows, the fetch starts. Live streams use StreamInfoTask unless the
		// URL was the last rejected one. Other items use AssetInfoTask when bundled as assets and
		// RemoteInfoTask otherwise.
		switch (id) {
			case 3: {
				AudioItem curr = pendingItem;
				if (curr != null) {
					if (curr.type.isLiveStream()) {
						if (isDifferentFromLast(curr.uri)) {
							pendingItem = curr;
							Radio110947StreamListener listener = new Radio110947StreamListener(this, curr);
							infoTask = new StreamInfoTask(listener);
							((StreamInfoTask) infoTask).execute(new String[]{curr.uri});
						} else {
							// set tag info to empty
							showTrackInfo(curr, StreamInfo.empty());
						}
					} else {
						pendingItem = curr;
						Radio110947TrackInfoCallback listener = new Radio110947TrackInfoCallback(this, curr);

						if (curr.isAsset()) {
							infoTask = new AssetInfoTask(listener);

							String infoPath = curr.uri;
							String folder = playlist != null ? playlist.folder : null;
							// A non-empty folder is prefixed to the asset path: folder "audio" and
							// uri "a.mp3" open "audio/a.mp3".
							if (folder != null && !"".equals(folder)) {
								infoPath = folder + "/" + infoPath;
							}

							try {
								AssetFileDescriptor afd = getAssets().openFd(infoPath);

								((AssetInfoTask) infoTask).execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;

								if (mainHandler != null) {
									mainHandler.post(new Radio110947ResetRunnable(this, curr));
								}
							}
						} else {
							infoTask = new RemoteInfoTask(listener);

							((RemoteInfoTask) infoTask).execute(new String[]{curr.uri});
						}
					}
				} else {
					// With no pending item, the progress dialog is answered with Radio110947ToastRunnable.
					if (mainHandler != null) {
						mainHandler.post(new Radio110947ToastRunnable(this));
					}
				}
			}
			break;

			// Fills the info dialog from the info fields. The title falls back to
			// track_has_no_title, and every other section hides its heading, rule and text when
			// its value is empty.
			case 2: {
				if (showingTrackInfo) {
					if (infoView != null) {
						TextView titleTextView = (TextView) infoView.findViewById(R.id.title_text);
						if (titleTextView != null) {
							titleTextView.setText((infoTitle != null && infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title));
						}

						{
							View heading = infoView.findViewById(R.id.artist_heading);
							View rule = infoView.findViewById(R.id.artist_line);
							TextView tv = (TextView) infoView.findViewById(R.id.artist_text);
							if (infoArtist != null && infoArtist.length() > 0) {
								if (heading != null) {
									heading.setVisibility(View.VISIBLE);
								}
								if (rule != null) {
									rule.setVisibility(View.VISIBLE);
								}
								if (tv != null) {
									tv.setText(infoArtist);
									tv.setVisibility(View.VISIBLE);
								}
							} else {
								if (heading != null) {
									heading.setVisibility(View.GONE);
								}
								if (rule != null) {
									rule.setVisibility(View.GONE);
								}
								if (tv != null) {
									tv.setVisibility(View.GONE);
								}
							}
						}

						{
							View heading = infoView.findViewById(R.id.album_heading);
							View rule = infoView.findViewById(R.id.album_line);
							TextView tv = (TextView) infoView.findViewById(R.id.album_text);
							if (infoAlbum != null && infoAlbum.length() > 0) {
								if (heading != null) {
									heading.setVisibility(View.VISIBLE);
								}
								if (rule != null) {
									rule.setVisibility(View.VISIBLE);
								}
								if (tv != null) {
									tv.setText(infoAlbum);
									tv.setVisibility(View.VISIBLE);
								}
							} else {
								if (heading != null) {
									heading.setVisibility(View.GONE);
								}
								if (rule != null) {
									rule.setVisibility(View.GONE);
								}
								if (tv != null) {
									tv.setVisibility(View.GONE);
								}
							}
						}

						{
							View heading = infoView.findViewById(R.id.year_heading);
							View rule = infoView.findViewById(R.id.year_line);
							TextView tv = (TextView) infoView.findViewById(R.id.year_text);
							if (infoYear != null && infoYear.length() > 0) {
								if (heading != null) {
									heading.setVisibility(View.VISIBLE);
								}
								if (rule != null) {
									rule.setVisibility(View.VISIBLE);
								}
								if (tv != null) {
									tv.setText(infoYear);
									tv.setVisibility(View.VISIBLE);
								}
							} else {
								if (heading != null) {
									heading.setVisibility(View.GONE);
								}
								if (rule != null) {
									rule.setVisibility(View.GONE);
								}
								if (tv != null) {
									tv.setVisibility(View.GONE);
								}
							}
						}

						{
							View heading = infoView.findViewById(R.id.shoutcast_heading);
							View rule = infoView.findViewById(R.id.shoutcast_line);
							TextView tv = (TextView) infoView.findViewById(R.id.shoutcast_text);
							if (infoShoutcast != null && infoShoutcast.length() > 0) {
								if (heading != null) {
									heading.setVisibility(View.VISIBLE);
								}
								if (rule != null) {
									rule.setVisibility(View.VISIBLE);
								}
								if (tv != null) {
									tv.setText(infoShoutcast);
									tv.setVisibility(View.VISIBLE);
								}
							} else {
								if (heading != null) {
									heading.setVisibility(View.GONE);
								}
								if (rule != null) {
									rule.setVisibility(View.GONE);
								}
								if (tv != null) {
									tv.setVisibility(View.GONE);
								}
							}
						}

						{
							View heading = infoView.findViewById(R.id.description_heading);
							View rule = infoView.findViewById(R.id.description_line);
							TextView tv = (TextView) infoView.findViewById(R.id.description_text);
							if (infoDescription != null && infoDescription.length() > 0) {
								if (heading != null) {
									heading.setVisibility(View.VISIBLE);
								}
								if (rule != null) {
									rule.setVisibility(View.VISIBLE);
								}
								if (tv != null) {
									tv.setText(infoDescription);
									tv.setVisibility(View.VISIBLE);

									final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
									if (scrollView != null) {
										// Posted so the scroll runs after the new text is laid
										// out; run immediately, it could be clamped to the old
										// content height.
										scrollView.post(new Runnable() {
											@Override
											public void run() {
												scrollView.scrollTo(0, infoScrollY);
											}

										});
									}

								}
							} else {
								if (heading != null) {
									heading.setVisibility(View.GONE);
								}
								if (rule != null) {
									rule.setVisibility(View.GONE);
								}
								if (tv != null) {
									tv.setVisibility(View.GONE);
								}
							}
						}
					}
				}
			}
			break;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Clears the task and pending item at once, then on the main thread removes the progress
	 * dialog, fills the info fields and shows dialog 2. Null or empty tag info leaves only the
	 * item title. Otherwise the song title follows two line breaks, and infoShoutcast holds a
	 * status and listener summary, online when status is non-zero.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamInfo tagInfo) {
		// clean up
		infoTask = null;
		pendingItem = null;

		if (mainHandler != null) {
			mainHandler.post( new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String description = null;
					if (tagInfo == null || tagInfo == StreamInfo.empty()) {
						infoTitle = audioItem.title;
						infoShoutcast = "";
					} else {
						String newline = System.getProperty("line.separator");

						if (tagInfo.getSongTitle().length() > 0) {
							infoTitle = audioItem.title + newline + newline + tagInfo.getSongTitle();
						} else {
							infoTitle = audioItem.title;
						}

						description = "" + getString(tagInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ newline + getString(R.string.metadata_current_listeners, tagInfo.currentListeners, tagInfo.uniqueListeners)
								+ newline + getString(R.string.metadata_peak_listeners, tagInfo.peakListeners)
								+ newline + getString(R.string.metadata_max_listeners, tagInfo.maxListeners)
								+ newline + getString(R.string.metadata_bitrate, tagInfo.bitrate);

						infoShoutcast = description;
					}

					// Artist, album and year are blanked here, so those sections are always hidden
					// for this path and the scroll starts at the top.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = audioItem.description;
					infoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					boolean differentFromLast = isDifferentFromLast(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Codes 1 to 3 resume setRingtone for the stored index when the first result is granted. The
	 * pending code and index are cleared whatever the result or code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex,  RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingPermissionCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettings. Access granted
	 * there continues to the storage permission step if a request is still pending. Otherwise the
	 * request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// result of the write settings screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingItemIndex != -1) {
					ensureStoragePermission(pendingPermissionCode, pendingItemIndex);
				}
			} else {
				// cancel it
				pendingPermissionCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before API 23 (M) there is no runtime write-settings check, so access is assumed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.fenvanix.texasusa.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Stores the code and index first, because the rationale dialog and onRequestPermissionsResult
	 * read them later. If permission is already granted, the action runs immediately and the
	 * pending values are cleared.
	 */
	private void ensureStoragePermission(int code, int index) {
		pendingPermissionCode = code;
		pendingItemIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user before requesting the permission again.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio110947.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionCode = -1;
								pendingItemIndex  = -1;
								break;
						}
					}
				};

				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingItemIndex  = -1;
					}
				};

				showConfirmDialog( message, listener, cancelListener );
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						code);

				// callback: onRequestPermissionsResult
			}
		} else {
			switch (pendingPermissionCode) {
				case 1:
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the user before opening the system write-settings screen for this package. The result
	 * returns to onActivityResult with code 50, and declining or cancelling drops the pending
	 * request.
	 */
	private void requestWriteSettings(int code, int index) {
		pendingPermissionCode = code;
		pendingItemIndex = index;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fenvanix.texasusa"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionCode = -1;
						pendingItemIndex  = -1;
						break;
				}
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionCode = -1;
				pendingItemIndex  = -1;
			}
		};

		showConfirmDialog( message, listener, cancelListener );
	}

	/**
	 * Both buttons share one listener, which tells them apart by whichButton. Dismissing the
	 * dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();

	}

	/**
	 * For expandable playlists, ads are refreshed when the screen returns. The playlist is
	 * re-expanded when the manager reports EXPANDED, or reloaded with a one-day max age when it
	 * reports SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refreshAds();
			PlaylistStatus playlistStatus = Radio110947_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Empty or null messages are ignored.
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

	/**
	 * Reconciles each cache entry of the playlist with the files on storage and with the service's
	 * current item. It returns true when any entry changed, and onPostExecute then redraws the
	 * list. It reads the activity's fields through radio.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio110947 radio;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean result = false;

			if (radio.playlist != null && radio.audioCacheService != null) {
				boolean storageAvailable = NetworkState.isExternalStorageAvailable();
				boolean autoDownload = NetworkState.isDownloadAllowed();
				if (radio.audioService != null) {
					boolean playingThisPlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
					// When the service is on another playlist, an empty item stands in as the
					// comparison target for every row.
					AudioItem currentItem = playingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int size = radio.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = radio.playlist.getItem(i);
						if (audioItem != null) {
							String sourcePath = audioItem.uri;
							boolean currentItemMatches = audioItem.isSameAs(currentItem);
							if (radio.audioCacheService.hasItem(sourcePath)) {
								CacheItem cacheItem = radio.audioCacheService.getCacheItem(sourcePath);
								// An entry marked downloaded whose file is missing, or whose
								// storage is unavailable, is marked not downloaded.
								if (cacheItem.downloaded) {
									boolean valid = storageAvailable && radio.cachedFileExists(cacheItem.fileName);

									if (!valid) {
										radio.audioCacheService.setItemDownloaded(sourcePath, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean valid = storageAvailable && radio.cachedFileExists(cacheItem.fileName);

									if (valid) {
										radio.audioCacheService.setItemDownloaded(sourcePath, true);
									} else {
										radio.audioCacheService.setItemStatus(sourcePath, CacheItem.CacheState.NONE);
									}

									result = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// When downloads are allowed, entries left QUEUED are queued
								// again.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										radio.audioCacheService.enqueueDownload(audioItem.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// stop currently playing item if it doesn't match current service item
									if (!playingThisPlaylist || !currentItemMatches) {
										radio.audioCacheService.setItemStatus(sourcePath, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}

							// takes care of currently playing item
							if (playingThisPlaylist && currentItemMatches) {
								CacheItem.CacheState cacheItemState = null;
								if (radio.audioService.isPlaying()) {

									cacheItemState = radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								} else if (radio.audioService.isPaused()) {
									cacheItemState = CacheItem.CacheState.PAUSED;
								}

								if (cacheItemState != null) {
									radio.audioCacheService.setItemStatus(sourcePath, cacheItemState);

									result = true;
								}
							}
						}

					}
				} else {
					int size = radio.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = radio.playlist.getItem(i);
						if (audioItem != null) {
							String sourcePath = audioItem.uri;
							if (radio.audioCacheService.hasItem(sourcePath)) {
								CacheItem cacheItem = radio.audioCacheService.getCacheItem(sourcePath);
								if (cacheItem.downloaded) {
									boolean valid = storageAvailable && radio.cachedFileExists(cacheItem.fileName);

									if (!valid) {
										radio.audioCacheService.setItemDownloaded(sourcePath, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean valid = storageAvailable && radio.cachedFileExists(cacheItem.fileName);

									if (valid) {
										radio.audioCacheService.setItemDownloaded(sourcePath, true);
									} else {
										radio.audioCacheService.setItemStatus(sourcePath, CacheItem.CacheState.NONE);
									}

									result = true;
								}
							}
						}
					}
				}
			}

			return Boolean.valueOf(result);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// A cancelled task skips the redraw.
			if (!isCancelled()) {
				boolean changed = ((Boolean) result).booleanValue();
				if (changed) {
					if (radio.recyclerView != null) {
						RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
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
	 * Applies playlists produced by the manager. matched and the shuffle mode are computed before
	 * the playlist field is replaced, so they reflect the previous playlist. Repeat is reset to
	 * OFF.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver  {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenvanix.texasusa.Radio110947.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean matched = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
				Playlist loaded = Radio110947_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Moves the service's index and state onto the new instance before the list
					// and the service see it.
					bindPlaylistToBackground(playlist);

					refreshPlaylistView();
					// A freshly loaded playlist is saved back so the manager's file reflects the
					// carried-over index and modes.
					savePlaylist();

					if (matched) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (progressBlinker != null) {
								progressBlinker.start();
							}
						}
					}

				}

			} else if ("com.fenvanix.texasusa.Radio110947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When nothing could be loaded, the playlist is built from scratch by expanding
				// it.
				expandPlaylist();
			} else if ("com.fenvanix.texasusa.Radio110947.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as the loaded case, without saving here; expandPlaylist already asked
				// the manager to save after expanding. The spinner stops whether or not a playlist
				// arrived.
				boolean matched = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

				Playlist expanded = Radio110947_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					bindPlaylistToBackground(playlist);

					refreshPlaylistView();

					if (matched) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

				}
				stopRefreshSpinner();
			} else if ("com.fenvanix.texasusa.Radio110947.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.fenvanix.texasusa.Radio110947.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is parsed as a PlaylistStatus name. Only ERROR_EXPANDING
				// changes the UI, by stopping the spinner.
				String error = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS");
				if (error != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * When the service holds a matching but separate playlist object, its current index is copied
	 * onto the given one. Example: the service is on index 4 but its item no longer matches, so
	 * the index is found again by item, then by uri. A non-matching service playlist returns early
	 * and is kept.
	 */
	private void bindPlaylistToBackground(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist playbackPlaylist = audioService.getPlaylist();
			if (playbackPlaylist != null) {
				// ensure we keep synchronized, playback service stores current index
				Playlist.prepare();
				if (playbackPlaylist != playlist) {
					// playlist has changed -- either in shuffle mode, or audio service reset
					if (!playbackPlaylist.matches(playlist)) {
						return;
					}

					int playbackIndex = playbackPlaylist.getCurrentIndex();
					if (playbackIndex == -1 || !AudioItem.areSame(playbackPlaylist.getItem(playbackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							playbackIndex = playlist.indexOf(currentItem);
							if (playbackIndex == -1) {
								playbackIndex = playlist.indexOf(currentItem.uri);
							}
						} else {
							playbackIndex = -1;
						}
					}

					// bind playback index to playlist
					if (playlist.isValidIndex(playbackIndex)) {
						playlist.setCurrentIndex(playbackIndex);
					}
				}

				// The service's playback state is copied so the list rows show it.
				playlist.playbackState = audioService.getPlaybackState();
			}

			// Reached when the service had no playlist or a matching one.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}

	}

	/**
	 * Ignores every broadcast unless the service holds this playlist. State changes update the
	 * controls, the time label and the blinker, then redraw the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.fenvanix.texasusa.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.fenvanix.texasusa.extra.STATE");
				int playerType = intent.getIntExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					case Playing:
						refreshPlaybackUi();
						updateControlVisibility(true);

						if (progressBlinker != null && timeCurrentView != null) {
							progressBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// Preparing shows the new title and resets progress to zero before any
					// position arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControlVisibility(true);

						if (progressBlinker != null && timeCurrentView != null) {
							progressBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Paused:
						updateControlVisibility(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;
					// Stopped resets progress and controls. It clears the title unless it already
					// shows the no_track placeholder.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updateControlVisibility(false);
						if (progressBlinker != null && timeCurrentView != null) {
							progressBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.fenvanix.texasusa.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setTimeText(TimeFormatter.format(progress));
				} else {
					int progress = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(progress));
				}
			} else if ("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.fenvanix.texasusa.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						AudioService.PlaybackState playbackState = audioService.getPlaybackState();
						if (playbackState == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.fenvanix.texasusa.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.fenvanix.texasusa.broadcast.ERROR".equals(action)) {
				// Error messages replace the title; a null message leaves it as is.
				String errorMessage = intent.getStringExtra("com.fenvanix.texasusa.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}

		}
	}

	/**
	 * Asks the manager to load the JSON playlist file, passing cacheExpires as the max-age extra.
	 * The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long cacheExpires) {
		Intent intent = new Intent("com.fenvanix.texasusa.Radio110947.PlaylistManager.action.LOAD", null, Radio110947.this, Radio110947_PlaylistManager.class);
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110947_playlist.json");
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheExpires);
		startService(intent);
	}

	/**
	 * Stores a skeleton playlist with the path, modes and owner in the manager before starting it.
	 * The manager receives the four resource array ids and is asked to save after expanding. The
	 * spinner starts right away, or as soon as the menu exists.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.fenvanix.texasusa.Radio110947.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio110947_PlaylistManager.class);
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
			expander.path = "Radio110947/radio_playlist_481928_504518_110947";
			expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
			expander.shuffleMode = getPlaylistOrder();
			expander.repeatMode = Playlist.RepeatMode.OFF;
			expander.ownerClassName = getClass().getName();
			Radio110947_PlaylistManager.setCurrentPlaylist(expander.build());
			intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio110947_track_files);
			intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio110947_track_titles);
			intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio110947_track_descriptions);
			intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio110947_track_types);
			intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110947_playlist.json");
			intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		updateRefreshAction();
	}

	/**
	 * If the menu item does not exist yet, the flag defers the spinner to onCreateOptionsMenu.
	 */
	private void updateRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else  {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The flag is cleared even without a menu item, so a deferred spinner never starts afterwards.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The manager takes the playlist from its static current slot, so this instance is placed
	 * there before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.fenvanix.texasusa.Radio110947.PlaylistManager.action.SAVE", null, Radio110947.this, Radio110947_PlaylistManager.class);
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110947_playlist.json");

		Radio110947_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Each tick toggles the time label between visible and invisible. It starts on pause, and
	 * every stop site forces the label visible so it never stays hidden.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility( timeBlinkVisible ? View.VISIBLE : View.INVISIBLE );
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

}
