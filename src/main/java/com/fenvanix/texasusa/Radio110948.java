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

public class Radio110948 extends AndromoActivity
		implements	View.OnClickListener,
					PlaylistAdapter.ItemClickListener,
					PlaylistAdapter.ContextMenuListener
{
private static boolean enabled = true;
/**
 * Shared by every instance of this activity; its only use here is isParentReachable, which asks it
 * whether the parent screen can be reached under the "material" key.
 */
private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

/**
 * Request code for the system write-settings screen; onActivityResult matches on it to resume a
 * pending ringtone, notification or alarm request.
 */
private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
/**
 * These three codes serve as pendingType values and also as the request code handed to
 * requestPermissions, so onRequestPermissionsResult can map 1, 2 and 3 back to the setAudioAs
 * types 1 (ringtone), 2 (notification) and 4 (alarm).
 */
private static final int PERMISSION_REQUEST_RINGTONE = 1;
private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
private static final int PERMISSION_REQUEST_ALARM = 3;
/**
 * Managed-dialog ids for showDialog: TRACK_INFO shows the gathered details, and GETTING_TRACK_INFO
 * is the progress dialog whose onPrepareDialog starts the fetch.
 */
private static final int DIALOG_ID_TRACK_INFO = 2;
private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

/**
 * Keys in the getPrefs() preferences file; the stored values are enum names written by
 * setShuffleMode and setRepeatMode.
 */
private static final String SHUFFLE_MODE = "PLAYLIST_MODE";
private static final String REPEAT_MODE = "REPEAT_MODE";
/**
 * Cache file selected on the cache service as soon as cacheConnection connects, before this
 * screen's own cache data is loaded.
 */
private static final String CACHE_FILENAME = "audio_cache.dat";

private int swatchColor;
private String statusText;
private AudioService audioService;
private AudioServiceReceiver audioServiceReceiver;
private boolean cacheBound;
private AudioCacheService audioCacheService;
private SetRingtoneReceiver setRingtoneReceiver;
private PlaylistManagerReceiver playlistManagerReceiver;
private LocalBroadcastManager broadcastMgr;
private CacheSyncTask cacheSyncTask;
private View trackInfoView;
/**
 * Contents of the track-info dialog. A fetch callback or applyStreamInfo fills them,
 * onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate carry them
 * across recreation so the dialog can be rebuilt with the same text.
 */
int trackInfoScrollY;
String trackInfoTitle;
String trackInfoAlbum;
String trackInfoArtist;
String trackInfoYear;
String trackInfoShoutcast;
String trackInfoDescription;
/**
 * Item whose details are being fetched. It is set before showDialog(DIALOG_ID_GETTING_TRACK_INFO),
 * cleared when a result arrives or the fetch is cancelled, and saved under "GettingTrackInfo" so a
 * recreated activity knows a fetch was under way.
 */
AudioItem pendingItem;
/**
 * Running info fetch, if any; held so that onDestroy and cancelling the progress dialog can call
 * cancel(true) on it.
 */
TrackInfoTask remoteInfoTask;
/**
 * Compared against a stream URI by isNewHtml; a live stream whose URI equals this value is shown
 * with empty stream info instead of being fetched. It survives recreation through the
 * "LastBad7Html" key.
 */
volatile String lastBadHtml;
/**
 * True when the resource arrays need expanding through the playlist manager service; the playlist
 * is then loaded, expanded and saved asynchronously instead of being built in onCreate.
 */
private boolean playlistExpandable;
/**
 * Set only for a fresh launch that did not come from a notification. Whichever of
 * onServiceConnected or updateAdapter first has both a playlist and a service clears it, so
 * playback from the top starts at most once per creation.
 */
private boolean autoPlayOnStart;
private boolean configChanging;
protected RecyclerView recyclerView;
protected LinearLayoutManager layoutManager;
/**
 * Refresh entry of the options menu, or null before the menu exists or when refresh is removed;
 * showRefreshProgress and hideRefreshProgress expand and collapse its action view.
 */
private MenuItem refreshItem;
/**
 * Remembers that refresh progress was requested before the menu existed, so onCreateOptionsMenu
 * can show it; it is saved across recreation.
 */
private boolean startProgressOnReady;
/**
 * Whether the menu keeps its refresh item; set true only on paths where the playlist is
 * expandable.
 */
private boolean needRefreshAction;
/**
 * True while the track-info dialog is up; cleared by its OK button or by cancelling, and saved so
 * onCreate can tell that track info is being restored.
 */
boolean showingTrackInfo;
private Playlist playlist;
private CacheServiceHolder cacheServiceHolder;
private SeekBar seekBar;
private TextView currentTimeView;
private TextView trackTitleView;
private ImageButton playButton;
private ImageButton pauseButton;
private ImageButton stopButton;
/**
 * -1 means not yet read; onCreate loads it from AppUtils once. It feeds AppUtils.getAppName in the
 * share fallbacks.
 */
int appAccentColor = -1;
/**
 * A ringtone request waiting on a permission step; -1 means none. The pair must survive the trip
 * to the system settings screen or permission dialog and is reset on every path that ends the
 * request.
 */
private int pendingType = -1;
private int pendingIndex = -1;
private PlayerType playerType = PlayerType.STREAM;
private Toast toast = null;
private int toolbarColor = 0xdfffffff;
private int accentColor = 0xdfffffff;
/**
 * serviceBound becomes true only in onServiceConnected; serviceBindRequested keeps onStart from
 * binding again while a bind is still in flight. onStop resets both after unbinding.
 */
private boolean serviceBound = false;
private boolean serviceBindRequested = false;
/**
 * Gate the ringtone, notification and alarm entries of the long-press menu and the matching
 * branches in onContextItemSelected.
 */
private boolean canSetRingtone = false;
private boolean canSetNotification = false;
private boolean canSetAlarm = false;
/**
 * canShare gates the long-press share entry; showShareMenu decides whether the toolbar share item
 * is pinned or removed.
 */
private boolean canShare = true;
private boolean showShareMenu = true;
/**
 * Visibility the blink timer applies on its next tick; flipped on every tick.
 */
private boolean blinkVisible = false;
/**
 * Created on the thread that builds the activity, so runnables posted to it run from that thread's
 * message queue, where dialogs are shown and removed.
 */
private final Handler handler = new Handler();
private int rotation = -1;
/**
 * Track index from the launching intent's "AutoPlayTrack" extra, read only when there is no saved
 * state; -1 means none. It takes precedence over autoPlayOnStart.
 */
private int autoPlayTrack = -1;

/**
 * Connection to AudioService. The service object is taken straight from the binder's serviceRef,
 * so this works only for a binding in the same process as the service.
 */
private ServiceConnection playerConnection = new ServiceConnection()
	{
	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder)
		{
		audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
		serviceBound = true;
		isRadioPlayer();
		// Updates title, time and play/pause from the service now that it exists; before this
		// point refreshPlayerState does nothing.
		refreshPlayerState();

		// Blink the play time while this playlist is paused
		if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
			startBlinkTimer();
			}

		// Now that we have a valid service, see if we need to "merge" the 2 playlists
		if (playlist != null && audioService != null)
			{
			// Reconciliation: a non-empty service playlist that matches this one replaces the UI
			// instance so both share one object; a null or empty service playlist is replaced by
			// this one; a non-empty service playlist that does not match is left alone.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
				if (playlist.matches(servicePlaylist))
					{ // Fill in UI playlist with service playlist
					playlist = servicePlaylist;
					audioService.playerType = 3;
					// isCacheSyncEnabled() is fixed at false, so autoplay on the service is
					// switched off here.
					audioService.setAutoPlay(isCacheSyncEnabled());
					isCacheSyncEnabled();
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
					}
				}
			else
				{ // Replace service playlist with UI playlist
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(isCacheSyncEnabled());
				}
			isCacheSyncEnabled();

			// Autoplay may start only when the service is stopped, or paused on a different
			// playlist. For example, if the service is paused on this same list, canAutoPlay is
			// false and the user's paused track is left alone.
			boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
			// A requested track wins over playing from the start; both flags are cleared even when
			// playback was not allowed, and the early return skips the start-of-list branch.
			if (autoPlayTrack >= 0)
				{
				// Play the selected track
				if (canAutoPlay)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayOnStart = false;
				return;
				}
			if (autoPlayOnStart)
				{
				// Start playback from the beginning of the playlist
				if (canAutoPlay)
					playTrack(0);
				autoPlayOnStart = false;
				}
			}
		}

	@Override
	public final void onServiceDisconnected(ComponentName name)
		{
		// Only the flag changes; audioService keeps its last reference until onDestroy clears it.
		serviceBound = false;
		}
	};

/**
 * Connection to AudioCacheService; on connect it selects and loads the caches and then starts
 * CacheSyncTask, which reads this activity's fields from a background thread.
 */
private ServiceConnection cacheConnection = new ServiceConnection()
	{
	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder)
		{
		audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
		cacheBound = true;
		audioCacheService.selectCache(CACHE_FILENAME);
		// Loads this screen's own cache data after CACHE_FILENAME has been selected; the sync task
		// started next queries the service with hasItem and getCacheItem.
		audioCacheService.loadCache("Radio110948_cache.dat");
		isCacheSyncEnabled();
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = Radio110948.this;
		// The task holds this activity in its field; onStop cancels it and drops the reference.
		cacheSyncTask.execute();
		}

	@Override
	public final void onServiceDisconnected(ComponentName name)
		{
		cacheBound = false;
		cacheServiceHolder = null;
		isCacheSyncEnabled();
		}
	};

// Toggles the play time view to make it blink
private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
	@Override
	public final void run()
		{
		if (currentTimeView != null)
			{
			// Each tick applies the stored visibility and then flips it, so the time alternates
			// between shown and hidden on successive ticks; stopBlinkTimer forces it back to
			// visible.
			if (blinkVisible)
				currentTimeView.setVisibility(View.VISIBLE);
			else
				currentTimeView.setVisibility(View.INVISIBLE);
			blinkVisible = !blinkVisible;
			}
		}
	});

// Updates the seek bar and play time once a second while playing
private Runnable progressUpdater = new Runnable()
	{
	@Override
	public final void run()
		{
		if (audioService != null)
			{
			if (seekBar != null)
				{
				// A position of -1 means the service has none; the time then reads 0:00.
				int position = audioService.getPosition();
				if (position != -1)
					{
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
					}
				else
					{
					seekBar.setProgress(position);
					setTimeText("0:00");
					}

				// Reschedules itself only while the service reports playing, so the one-second
				// chain ends on pause or stop; refreshPlayerState starts it again.
				if (audioService.isPlaying())
					{
					seekBar.postDelayed(progressUpdater, 1000L);
					}
				return;
				}

			// Without a seek bar only the time text is updated, and the next run is posted on the
			// time view instead.
			isRadioPlayer();
			int position = audioService.getPosition();
			if (position != -1)
				{
				setTimeText(TimeFormatter.format(position));
				}
			else
				{
				setTimeText("0:00");
				}

			if (audioService.isPlaying())
				{
				currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

/**
 * Fixed answers for this player: not a podcast player, a radio player, now-playing text on, cache
 * sync off. Because isCacheSyncEnabled() is false, every setAutoPlay(isCacheSyncEnabled()) call
 * passes false.
 */
private static boolean isPodcastPlayer()
	{
	return false;
	}

private static boolean isRadioPlayer()
	{
	return true;
	}

private static boolean isNowPlayingEnabled()
	{
	return true;
	}

private static boolean isCacheSyncEnabled()
	{
	return false;
	}

/**
 * Lower-cases "Radio" and appends the suffix, giving "radio_event".
 */
private static String getEventName()
	{
	return "Radio".toLowerCase() + "_event";
	}

/**
 * Builds a share line for one item. A non-empty title gets whichever of album, artist and year are
 * present in brackets, comma-separated in that order, then the URI after a space when the item has
 * a link; with no title the bare URI is used. For example title "Song", album "A", no artist, year
 * "1999" and no link gives "Song (A, 1999)". The result is always wrapped in the listening_to
 * string, even for a null item.
 */
private String buildNowPlayingText(AudioItem item)
	{
	String trackInfo = "";
	if (item != null)
		{
		String itemTitle = item.title;
		if (itemTitle != null && itemTitle.length() > 0)
			{
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean haveAlbum = (album != null && album.length() > 0);
			boolean haveArtist = (artist != null && artist.length() > 0);
			boolean haveYear = (year != null && year.length() > 0);
			if (haveAlbum || haveArtist || haveYear)
				{
				String details = itemTitle + " (";
				if (haveAlbum)
					{
					details += album;
					if (haveArtist)
						details += ", " + artist;
					if (haveYear)
						details += ", " + year;
					}
				else if (haveArtist)
					{
					details += artist;
					if (haveYear)
						details += ", " + year;
					}
				else if (haveYear)
					{
					details += year;
					}
				itemTitle = details + ")";
				}

			if (item.hasLink())
				trackInfo = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri;
			else
				trackInfo = itemTitle;
			}
		else
			{
			String url = item.uri;
			if (url != null && url.length() > 0)
				trackInfo = item.uri;
			}
		}

	return getString(R.string.listening_to, trackInfo);
	}

/**
 * True only when both exist and the UI playlist matches the one the service holds; receivers and
 * controls use it to ignore playback of another list.
 */
private boolean isPlayingThisPlaylist()
	{
	return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

@Override
protected void setContentView()
	{
	setContentView(R.layout.audio_main);
	}

@Override
protected String getActivityTitleForAnalytics()
	{
	return getString(R.string.Radio110948_activity_title);
	}

@Override
public String[] getParentClassNamesArray()
	{
	return getResources().getStringArray(R.array.activity_000_classes);
	}

@Override
protected boolean getHandleCustomWindowColor()
	{
	return false;
	}

@Override
protected String getActivityTypeForAnalytics()
	{
	return "Radio";
	}

@Override
protected boolean isParentReachable()
	{
	return navigationHelper.isReachable(this, "material");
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

/**
 * Before Android 6.0 write-settings access is a manifest grant, so true is assumed; from 6.0 on
 * the answer of Settings.System.canWrite is used.
 */
private boolean canWriteSettings()
	{
	boolean result = true;
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
		result = Settings.System.canWrite(this);
		}
	return result;
	}

/**
 * Assumes telephony when no TelephonyManager is returned; otherwise false only for
 * PHONE_TYPE_NONE, a device without a phone radio. Used to hide and refuse the ringtone option.
 */
private boolean isPhoneCapable()
	{
	boolean result = true;
	TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	if (telephonyManager != null)
		{
		int type = telephonyManager.getPhoneType();
		result = type != TelephonyManager.PHONE_TYPE_NONE;
		}
	return result;
	}

/**
 * OK and Cancel share one listener, which tells them apart by its which argument; dismissing with
 * back or by touching outside goes to cancelListener instead.
 */
private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setMessage(message);
	builder.setPositiveButton(android.R.string.ok, listener);
	builder.setNegativeButton(android.R.string.cancel, listener);
	builder.setOnCancelListener(cancelListener);
	builder.create().show();
	}

/**
 * Stores the request, then asks the user to open the system write-settings screen. A positive
 * answer returns through onActivityResult with REQUEST_WRITE_SETTINGS_PERMISSION; every other
 * outcome clears the pending request.
 */
private void requestWriteSettingsPermission(final int type, final int audioIndex)
	{
	this.pendingType = type;
	this.pendingIndex = audioIndex;
	String message = getString(R.string.write_settings_permission_request);
	showPermissionDialog(message, new DialogInterface.OnClickListener()
		{
		@Override
		public final void onClick(DialogInterface dialog, int which)
			{
			switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					{
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package: URI makes the settings screen open on this app's own entry.
					intent.setData(Uri.parse("package:com.fenvanix.texasusa"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
					break;
					}

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingType = -1;
					pendingIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
			{
			@Override
			public final void onCancel(DialogInterface dialog)
				{
				pendingType = -1;
				pendingIndex = -1;
				}
			});
	}

/**
 * Resumes a ringtone request after the write-settings screen. The permission is checked again
 * instead of reading resultCode; if granted and a request is still pending, requestAudioSave moves
 * on to the storage step, otherwise the request is dropped.
 */
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	switch (requestCode)
		{
		case REQUEST_WRITE_SETTINGS_PERMISSION:
			if (canWriteSettings())
				{
				if (this.pendingType != -1 && this.pendingIndex != -1)
					requestAudioSave(this.pendingType, this.pendingIndex);
				}
			else
				{
				this.pendingType = -1;
				this.pendingIndex = -1;
				}
			break;

		default:
			break;
		}

	super.onActivityResult(requestCode, resultCode, data);
	}

/**
 * The request code here is the pendingType that requestAudioSave passed to requestPermissions. A
 * grant maps 1 to ringtone type 1, 2 to notification type 2 and 3 to alarm type 4; a denial does
 * nothing. The pending request is cleared after every outcome, including codes handed to super.
 */
@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
	switch (requestCode)
		{
		case PERMISSION_REQUEST_RINGTONE:
			{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAudioAs(this.pendingIndex, 1);
			break;
			}

		case PERMISSION_REQUEST_NOTIFICATION:
			{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAudioAs(this.pendingIndex, 2);
			break;
			}

		case PERMISSION_REQUEST_ALARM:
			{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAudioAs(this.pendingIndex, 4);
			break;
			}

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

	this.pendingType = -1;
	this.pendingIndex = -1;
	}

/**
 * Shows pause only when the service is playing this screen's playlist, and play otherwise. For
 * example, with the service playing another list, playing is true but isPlayingThisPlaylist is
 * false, so play stays visible. Buttons are looked up lazily because the controls come from an
 * inflated stub.
 */
private void updatePlayPause(boolean playing)
	{
	boolean pausing = playing && isPlayingThisPlaylist();
	if (playButton == null)
		{
		playButton = (ImageButton)findViewById(R.id.play);
		}
	if (playButton != null)
		{
		if (pausing)
			playButton.setVisibility(View.GONE);
		else
			playButton.setVisibility(View.VISIBLE);
		}

	if (pauseButton == null)
		{
		pauseButton = (ImageButton)findViewById(R.id.pause);
		}
	if (pauseButton != null)
		{
		if (pausing)
			pauseButton.setVisibility(View.VISIBLE);
		else
			pauseButton.setVisibility(View.GONE);
		}
	}

/**
 * A null string counts as not new; any other string different from lastBadHtml is new.
 */
private boolean isNewHtml(String html)
	{
	boolean isNewHtml =	html != null &&
			!html.equals(lastBadHtml);
	return isNewHtml;
	}

/**
 * Maps a cache file name to its path through the cache service and checks the disk; false when the
 * service is unbound or the name is null or empty. CacheSyncTask calls it from its background
 * thread.
 */
private boolean cachedFileExists(String path)
	{
	return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getItemPath(path)).exists();
	}

/**
 * Order matters: controls are inflated before the buttons are looked up, the RecyclerView gets its
 * layout manager before updateAdapter can run, and saved state is read before deciding how to
 * obtain the playlist.
 */
@Override
public void onCreate(Bundle savedInstanceState)
	{
	super.onCreate(savedInstanceState);

	broadcastMgr = LocalBroadcastManager.getInstance(this);

	setToolbarTitle(R.string.Radio110948_activity_title);

	ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
	if (musicControlsStub != null)
		{
		musicControlsStub.setLayoutResource(R.layout.radio_controls);
		// NO_ID keeps whatever id the root of radio_controls declares instead of giving the
		// inflated view a new one.
		musicControlsStub.setInflatedId(View.NO_ID);
		View musicControlsView = musicControlsStub.inflate();
		if (musicControlsView == null)
			{ // Couldn't inflate the stub view - just make it gone
			musicControlsStub.setVisibility(View.GONE);
			}
		}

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

	recyclerView = (RecyclerView)findViewById(R.id.recycler);
	// Tells the RecyclerView that content changes do not alter its own size.
	recyclerView.setHasFixedSize(true);
	layoutManager = new LinearLayoutManager(this);
	recyclerView.setLayoutManager(layoutManager);

	if (appAccentColor == -1)
		{
		appAccentColor = AppUtils.getAccentColor(this);
		}

	// trackInfoPending becomes true when the dialog was open or a fetch was running at save time;
	// it then forces a zero maximum age in the load request below.
	boolean trackInfoPending = false;
	if (savedInstanceState != null)
		{
		trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
		showingTrackInfo = trackInfoPending;
		lastBadHtml = savedInstanceState.getString("LastBad7Html");

		pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
		if (pendingItem != null)
			{
			trackInfoPending = true;
			}

		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

		// The last status line is shown again at once instead of waiting for the next service
		// broadcast.
		statusText = savedInstanceState.getString("StatusText");
		if (statusText != null)
			setTrackTitle(statusText);

		startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
	Intent intent = getIntent();
	boolean fromNotification = false;
	if (intent != null)
		{
		// The extra is honoured only on first creation, so recreating the activity does not start
		// the track again.
		autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
		fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
	autoPlayOnStart = savedInstanceState == null && !fromNotification;

	// When the manager service is already loading or expanding, no new request is sent and its
	// broadcast will deliver the playlist. On a fresh start the expandable and refresh flags are
	// still worked out, and a running expansion shows refresh progress.
	boolean loading = Radio110948_PlaylistManager.isLoadingOrExpanding(this);
	if (!loading)
		{
		playlistExpandable = Playlist.isExpandable(this, R.array.Radio110948_track_types, R.array.Radio110948_track_files);
		if (playlistExpandable)
			{
			// Expandable lists are not built here; the load request is answered by
			// PLAYLIST_LOADED, or by PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
			needRefreshAction = true;
			// Accept a saved playlist up to a day old unless track info is being restored
			requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
		else
			{
			// Create the initial playlist from the resource arrays
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
			// The non-expandable list is ready synchronously, so updateAdapter shows it now; the
			// service is bound only from onStart, so autoplay is left to onServiceConnected.
			expander.path = "Radio110948/radio_playlist_481928_504518_110948";
			Playlist.PlaylistExpander resourceExpander = expander.withResources(	this,
					R.array.Radio110948_track_files,
					R.array.Radio110948_track_titles,
					R.array.Radio110948_track_descriptions,
					R.array.Radio110948_track_types);
			resourceExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
			resourceExpander.shuffleMode = getCurrentShuffleMode();
			resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
			resourceExpander.ownerClassName = getClass().getName();
			playlist = resourceExpander.build();
			updateAdapter();
			}
		}
	else
		{
		if (savedInstanceState == null)
			{
			playlistExpandable =	Playlist.isExpandable(this, R.array.Radio110948_track_types, R.array.Radio110948_track_files);
			needRefreshAction = playlistExpandable;
			}
		if (Radio110948_PlaylistManager.isExpanding(this))
			{
			showRefreshProgress();
			}
		}

	// Hardware volume keys adjust the music stream while this screen is in front.
	setVolumeControlStream(AudioManager.STREAM_MUSIC);

	LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
	AdManager.loadContentAd(this, contentAdLayout);
	// The display rotation is recorded once, at creation.
	WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	Display disp = wm.getDefaultDisplay();
	if (disp != null)
		{
		rotation = disp.getRotation();
		}

	// -1 selects the toolbar theme's color until a palette swatch arrives in onToolbarSwatchReady.
	applyToolbarColor(-1);
	}

@Override
protected void onDestroy()
	{
	// cancel(true) asks the running fetch to stop; its reference is dropped along with pendingItem
	// and the service.
	if (remoteInfoTask != null)
		{
		remoteInfoTask.cancel(true);
		remoteInfoTask = null;
		}
	pendingItem = null;
	
	audioService = null;
	
	super.onDestroy();
	}

@Override
protected void onResume()
	{
	super.onResume();
	}

@Override
protected void onRestart()
	{
	super.onRestart();

	// Only expandable lists are refreshed on return. An EXPANDED status starts a new expansion and
	// returns; a SAVED status reloads from file, accepting copies up to 86,400,000 ms (24 × 60 ×
	// 60 × 1000, one day) old; any other status does nothing.
	if (playlistExpandable)
		{
		AdManager.refreshAds();
		PlaylistStatus status = Radio110948_PlaylistManager.getStatus(this);
		if (status == PlaylistStatus.EXPANDED)
			{
			expandPlaylist();
			return;
			}
		if (status == PlaylistStatus.SAVED)
			{
			requestPlaylistLoad(86400000L);
			}
		}
	}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
	super.onRestoreInstanceState(savedInstanceState);
	}

@Override
public Object onRetainCustomNonConfigurationInstance()
	{
	// Marks that the activity is being recreated for a configuration change; onPause resets the
	// flag.
	configChanging = true;
	return super.onRetainCustomNonConfigurationInstance();
	}

@Override
public void onSaveInstanceState(Bundle savedInstanceState)
	{
	super.onSaveInstanceState(savedInstanceState);
	
	// pendingItem is written only when non-null, so its absence on restore means no fetch was
	// running.
	if (pendingItem != null)
		savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
	savedInstanceState.putString("LastBad7Html", lastBadHtml);
	
	savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	// The scroll position is read from the live dialog only while it is showing; otherwise no
	// value is written and onCreate restores 0.
	if (showingTrackInfo && trackInfoView != null)
		{
		View scrollView = trackInfoView.findViewById(R.id.scrollview);
		if (scrollView != null)
			{
			trackInfoScrollY = scrollView.getScrollY();
			savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
	savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
	savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
	savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
	savedInstanceState.putString("TrackInfoYear", trackInfoYear);
	savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
	
	savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
	savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
	savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	savedInstanceState.putString("StatusText", statusText);
	}

@Override
protected void onUserLeaveHint()
	{
	
	}

/**
 * Asks the manager service to read the saved playlist JSON, accepting it only when no older than
 * maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
 */
private void requestPlaylistLoad(long maxAgeMillis)
	{
	Intent playlistMgrIntent = new Intent("com.fenvanix.texasusa.Radio110948.PlaylistManager.action.LOAD", null, this, Radio110948_PlaylistManager.class);
	playlistMgrIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110948_playlist.json");
	playlistMgrIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
	startService(playlistMgrIntent);
	}

@Override
protected void onStart()
	{
	super.onStart();

	// Player type is re-read from preferences on every start.
	playerType = PodcastPreferences.getPlayerType(this);

	// Start the audio service
	if (!serviceBound && !this.serviceBindRequested)
		{
		// BIND_AUTO_CREATE creates the service if needed; the START action and player-type extra
		// travel in the bind intent, and onServiceConnected finishes the setup.
		this.serviceBindRequested = true;
		Intent audioIntent = new Intent("com.fenvanix.texasusa.audio.action.START", null, this, AudioService.class);
		audioIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
		bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
	// The cache service is bound whenever it is not already, independently of the audio service.
	if (!cacheBound)
		{
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

	// Register to receive duration and position changes from the service
	if (audioServiceReceiver == null)
		{
		// All receivers go through LocalBroadcastManager, so only broadcasts sent inside this
		// process reach them. Each is registered only while its field is null, which pairs with
		// onStop unregistering and nulling it.
		IntentFilter filter = new IntentFilter("com.fenvanix.texasusa.broadcast.STATE_CHANGED");
		filter.addAction("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.fenvanix.texasusa.broadcast.POSITION_CHANGED");
		filter.addAction("com.fenvanix.texasusa.broadcast.TRACK_CHANGED");
		filter.addAction("com.fenvanix.texasusa.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		audioServiceReceiver = new AudioServiceReceiver();
		if (audioServiceReceiver != null)
			{
			broadcastMgr.registerReceiver(audioServiceReceiver, filter);
			}
		}

	if (setRingtoneReceiver == null)
		{
		IntentFilter intentFilter = new IntentFilter("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET");
		intentFilter.addAction("com.fenvanix.texasusa.SetRingtoneService.ERROR");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		setRingtoneReceiver = new SetRingtoneReceiver();
		if (setRingtoneReceiver != null)
			{
			broadcastMgr.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

	if (playlistManagerReceiver == null)
		{
		IntentFilter intentFilter = new IntentFilter("com.fenvanix.texasusa.Radio110948.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intentFilter.addAction("com.fenvanix.texasusa.Radio110948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intentFilter.addAction("com.fenvanix.texasusa.Radio110948.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intentFilter.addAction("com.fenvanix.texasusa.Radio110948.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intentFilter.addAction("com.fenvanix.texasusa.Radio110948.PlaylistManager.broadcast.ERROR");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistManagerReceiver = new PlaylistManagerReceiver();
		if (playlistManagerReceiver != null)
			{
			broadcastMgr.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

	// Does nothing until the audio service is bound and holds this playlist.
	refreshPlayerState();
	}

@Override
protected void onPause()
	{
	super.onPause();
	// Saves the list scroll position, player state and current track each time the screen loses
	// focus.
	savePlaybackPosition();

	configChanging = false;
	}

@Override
protected void onStop()
	{
	super.onStop();
	
	// Saves the playlist on the way out unless the manager is already saving or expanding it, so
	// two writes are not started at once.
	if (this.playlistExpandable && !Radio110948_PlaylistManager.isSavingOrExpanding(this))
		{
		savePlaylist();
		}
	
	if (cacheSyncTask != null)
		{
		cacheSyncTask.cancel(true);
		cacheSyncTask = null;
		}
	
	// Unbinding happens only when a connection was made; both bind flags are reset so the next
	// onStart binds again.
	if (serviceBound)
		{
		unbindService(playerConnection);
		serviceBound = false;
		this.serviceBindRequested = false;
		}
	if (cacheBound)
		{
		unbindService(cacheConnection);
		cacheBound = false;
		}
	
	if (audioServiceReceiver != null)
		{
		broadcastMgr.unregisterReceiver(audioServiceReceiver);
		audioServiceReceiver = null;
		}

	if (setRingtoneReceiver != null)
		{
		broadcastMgr.unregisterReceiver(setRingtoneReceiver);
		setRingtoneReceiver = null;
		}

	if (playlistManagerReceiver != null)
		{
		broadcastMgr.unregisterReceiver(playlistManagerReceiver);
		playlistManagerReceiver = null;
		}

	// Cached views are dropped so setTrackTitle and resetSeekBar look them up again; the progress
	// chain, blinking and refresh progress are stopped while the screen is hidden.
	trackTitleView = null;
	seekBar = null;
	
	if (currentTimeView != null)
		{
		currentTimeView.removeCallbacks(progressUpdater);
		}
	stopBlinkTimer();
	hideRefreshProgress();
	}

@Override
public void onBackPressed()
	{
	super.onBackPressed();
	}

@Override
public boolean onCreateOptionsMenu(Menu menu)
	{
	// The share item is pinned to the toolbar when kept; refresh survives only when
	// needRefreshAction is set, and if progress was requested before the menu existed it is shown
	// now.
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.radio_list_options_menu, menu);

	if (showShareMenu)
		{
		MenuItem item = menu.findItem(R.id.share);
		if (item != null)
			{ // Make sure this item is displayed at all times no matter how wide the screen
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (item != null)
				{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
	else
		{
		menu.removeItem(R.id.share);
		}

	if (needRefreshAction)
		{
		refreshItem = menu.findItem(R.id.refresh);
		if (startProgressOnReady)
			showRefreshProgress();
		}
	else
		{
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

@Override
public boolean onOptionsItemSelected(MenuItem item)
	{
	// handled starts true; items that set it to false are also passed to the base class. Shuffle
	// items are always passed on, and repeat items only when there is no playlist.
	boolean handled = true;
	switch (item.getItemId())
		{
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		//
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		//
		case R.id.repeat_mode_off:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				handled = false;
			break;
		//
		case R.id.repeat_mode_single:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				handled = false;
			break;
		//
		case R.id.repeat_mode_all:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				handled = false;
			break;
		//
		case R.id.goto_current_track:
			// This screen has no current-track jump; the item only shows a message.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		//
		case R.id.stop:
			if (audioService != null)
				{
				// Stop is sent as a service start with the service's own stop action rather than
				// as a direct call.
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
				}
			break;
		//
		case R.id.share:
			{
			// Picks the shared text in order: the service's now-playing text when it is active and
			// the text is not the no_track placeholder, plus the current item's URI if it has a
			// link; otherwise the UI playlist's current item; otherwise the app name. For example
			// now-playing "Song" with a linked item gives the listening_to text for "Song", a
			// space, then the URI.
			String sharedText = "";
			if (audioService != null && audioService.isActive())
				{
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null &&
					nowPlaying.length() > 0 &&
					!nowPlaying.equals(getString(R.string.no_track)))
						{
						sharedText = getString(R.string.listening_to, nowPlaying);
						}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasLink())
					{
					if (sharedText.length() > 0)
						sharedText += " ";
					sharedText += audioItem.uri;
					}
				}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
				sharedText = buildNowPlayingText(playlist.getCurrentItem());
				}
			if (sharedText.length() == 0)
				{
				sharedText = getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));
				}
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, sharedText);
			startActivity(share);
			}
			break;

		case R.id.refresh:
			// Stores the scroll position before the list is rebuilt, then re-expands from the
			// resources with progress showing.
			savePlaybackPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;

		//
		default:
			handled = false;
			break;
		}

	if (!handled)
		{
		handled = super.onOptionsItemSelected(item);
		}

	return handled;
	}

/**
 * Managed dialogs are created once per id and then reused, with onPrepareDialog run before each
 * show. The info layout is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
 * reach its views.
 */
@Override
protected Dialog onCreateDialog(int dialogId)
	{
	Dialog dialog = null;
	switch (dialogId)
		{
		case DIALOG_ID_TRACK_INFO:
			{
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
				@Override
				public final void onClick(DialogInterface dialogInterface, int id)
					{
					showingTrackInfo = false;
					}
				});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
				@Override
				public final void onCancel(DialogInterface dialogInterface)
					{
					showingTrackInfo = false;
					}
				});
			dialog = builder.create();
			}
			break;
		//
		case DIALOG_ID_GETTING_TRACK_INFO:
			{
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog aborts the fetch and removes the dialog so the next
			// showDialog builds a fresh one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
				@Override
				public final void onCancel(DialogInterface dialogInterface)
					{
					if (remoteInfoTask != null)
						{
						remoteInfoTask.cancel(true);
						remoteInfoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
						}
					}
				});
			dialog = progressDialog;
			}
			break;
		//
		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}
	return dialog;
	}

/**
 * Runs before each show. For the info dialog it copies the trackInfo fields into the views; for
 * the progress dialog it starts the fetch for pendingItem, whose result later opens the info
 * dialog.
 */
@Override
protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
	super.onPrepareDialog(dialogId, dialog);

	switch (dialogId)
		{
		case DIALOG_ID_TRACK_INFO:
			{
			if (showingTrackInfo)
				{
				if (trackInfoView != null)
					{
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
						{
						// A null or empty title falls back to the track_has_no_title text.
						String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
						titleView.setText(title);
						}
					
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Artist, album, year, stream status and description each show their heading,
					// divider and text only when the matching field is non-empty, and hide all
					// three otherwise, so blank sections take no space.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistView != null)
							{
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
							}
						}
					else
						{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistView != null)
							artistView.setVisibility(View.GONE);
						}
					
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumView != null)
							{
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
							}
						}
					else
						{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumView != null)
							albumView.setVisibility(View.GONE);
						}
					
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
						{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearView != null)
							{
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
							}
						}
					else
						{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearView != null)
							yearView.setVisibility(View.GONE);
						}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastView != null)
							{
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
							}
						}
					else
						{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastView != null)
							shoutcastView.setVisibility(View.GONE);
						}
					
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
						{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionView != null)
							{
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								{
								// The scroll is posted so it runs after the dialog has laid out
								// its content.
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
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionView != null)
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
			
		case DIALOG_ID_GETTING_TRACK_INFO:
			{
			// Live streams go to StreamInfoTask unless their URI equals lastBadHtml, in which case
			// the dialog opens at once with empty stream info. Other tracks read embedded tags:
			// assets through AssetInfoTask, anything else through RemoteInfoTask on the URI.
			final AudioItem item = pendingItem;
			if (item != null)
				{
				if (item.type.isLiveStream())
					{
					if (isNewHtml(item.uri))
						{
						pendingItem = item;
						final StreamInfoTask.ResultListener listener = new Radio110948$15(this, item);
						final StreamInfoTask task = new StreamInfoTask(listener);
						this.remoteInfoTask = task;
						task.execute(new String[] {item.uri});
						}
					else
						{
						showTrackInfo(item, StreamInfo.empty());
						}
					}
				else
					{
					pendingItem = item;
					
					// Shared by both tag readers. With no metadata the item's title is kept and
					// album, artist and year are blanked; the stream-status section is always
					// empty for these tracks, and the scroll restarts at the top.
					final TrackInfoCallback listener = new TrackInfoCallback()
						{
						@Override
						public void onTrackInfo(TrackInfo metadata)
							{
							removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
							if (metadata != null)
								{
								trackInfoTitle = metadata.title;
								trackInfoAlbum = metadata.album;
								trackInfoArtist = metadata.artist;
								trackInfoYear = metadata.year;
								}
							else
								{
								trackInfoTitle = item.title;
								trackInfoAlbum = "";
								trackInfoArtist = "";
								trackInfoYear = "";
								}
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_ID_TRACK_INFO);
							remoteInfoTask = null;
							pendingItem = null;
							}
						};
						
					if (item.isAsset())
						{
						AssetInfoTask task = new AssetInfoTask(listener);
						this.remoteInfoTask = task;
						try
							{
							String itemUrl = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist's folder when it has one.
							// For example folder "music" and URI "a.mp3" open "music/a.mp3"; a
							// null or empty folder opens "a.mp3".
							String assetName = folder != null && !"".equals(folder) ? folder + "/" + itemUrl: itemUrl;
							task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetName)});
							}
						catch (IOException e)
							{
							e.printStackTrace();
							// If the asset cannot be opened, the info dialog still appears, posted
							// to the handler, with just the item's title and description.
							this.remoteInfoTask = null;
							pendingItem = null;
							if (handler != null)
								{
								handler.post(new Runnable()
									{
									@Override
									public final void run()
										{
										removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
										applyStreamInfo(item, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_ID_TRACK_INFO);
										}
									});
								}
							}
						}
					else
						{
						RemoteInfoTask task = new RemoteInfoTask(listener);
						this.remoteInfoTask = task;
						task.execute(new String[] {item.uri});
						}
					}
				}
			else if (handler != null)
				{
				// With nothing to fetch, the dialog is removed on the next pass of the message
				// queue rather than while it is being prepared, with a toast that no track info was got.
				handler.post(new Radio110948$18(this));
				}
			}
			break;

		default:
			break;
		}
	}

/**
 * Finishes a live-stream lookup: clears the fetch state at once and posts the dialog switch to the
 * handler, so it runs from the message queue rather than inside the caller. A StreamInfo.empty()
 * value shows the title alone.
 */
void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
	this.remoteInfoTask = null;
	pendingItem = null;

	if (handler != null)
		{
		handler.post(new Runnable()
			{
			@Override
			public final void run()
				{
				removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
				applyStreamInfo(item, info);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_ID_TRACK_INFO);
				isNewHtml(item.uri);
				}
			});
		}
	}

/**
 * Fills the dialog fields for a live stream. With real info the title becomes the station title,
 * two line separators and the song title, so "Station" and "Song" give "Station", a blank line,
 * then "Song"; an empty song title leaves the station title alone. A nonzero status reads as
 * online, followed by listener, peak, maximum and bitrate lines. Artist, album and year are always
 * blanked.
 */
private void applyStreamInfo(AudioItem item, StreamInfo info)
	{
	String shoutcastInfo;
	if (info != null && info != StreamInfo.empty())
		{
		String nl = System.getProperty("line.separator");
		trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
		shoutcastInfo =	getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
				getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
				getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
				getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
				getString(R.string.metadata_bitrate, info.bitrate);
		}
	else
		{
		trackInfoTitle = item.title;
		shoutcastInfo = "";
		}
	trackInfoShoutcast = shoutcastInfo;
	trackInfoArtist = "";
	trackInfoAlbum = "";
	trackInfoYear = "";
	trackInfoDescription = item.description;
	}

@Override
public void onClick(View view)
	{
	if (view != null)
		{
		int viewId = view.getId();
		if (viewId == R.id.play)
			{
			if (audioService != null)
				{
				// Play hands this screen's playlist to the service each time, so pressing play
				// takes playback over from any other list; the track index is the playlist's
				// current one, or 0 without a playlist.
				audioService.setPlaylist(this.playlist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
				}
			}
		else if (viewId == R.id.pause)
			{
			if (audioService != null)
				{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
				}
			}
		else if (viewId == R.id.stop)
			{
			if (audioService != null)
				{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
				}
			}
		else if (viewId == R.id.prev)
			{
			// Previous and next go to the service only when it holds this playlist; otherwise only
			// the UI playlist's cursor moves and the list redraws without starting playback.
			if (isPlayingThisPlaylist())
				{
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
				}
			else
				{
				if (playlist != null)
					{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						{
						adapter.notifyDataSetChanged();
						}
					}
				else
					{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
		else if (viewId == R.id.next)
			{
			if (isPlayingThisPlaylist())
				{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
				}
			else
				{
				if (playlist != null)
					{ // Skip to the next track
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						{
						adapter.notifyDataSetChanged();
						}
					}
				else
					{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
		else if (viewId == R.id.indicator_shuffle)
			{
			// Toggles between the two modes: anything other than SEQUENTIAL becomes SEQUENTIAL.
			Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				}
			else
				{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
			}
		else if (viewId == R.id.indicator_repeat)
			{
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
			// cycle starts from OFF.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode)
				{
				case OFF:
					{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
					}
				case ONE_TRACK:
					{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
					}
				case ALL_TRACKS:
					{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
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

@Override
public final void onItemClick(int position)
	{
	// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	if (position < 0)
		return;

	playTrack(position);
	
	getEventName();
	getActivityTitleForAnalytics();
	}

@Override
public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
	// Each entry's group id names the action and its item id carries the playlist position, which
	// onContextItemSelected reads back. Nothing is added for an invalid position.
	if (this.playlist != null && this.playlist.isValidIndex(position))
		{
		AudioItem clickedItem = this.playlist.getItem(position);
		if (clickedItem != null)
			{
			menu.setHeaderTitle(clickedItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
		else
			{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

		if (canSetRingtone && isPhoneCapable())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (canSetNotification)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (canSetAlarm)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (canShare)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		// Download, cancel and delete entries appear only for downloadable items that are not live
		// streams.
		if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.type.isLiveStream())
			{
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			menu.add(19, position, 0, R.string.audio_context_menu_delete);
			}
		}
	}

@Override
public boolean onContextItemSelected(MenuItem item)
	{
	// The item id is the playlist position set in onCreateItemContextMenu; -1 marks an entry that
	// does not belong to a track and goes to the base class.
	int itemIndex = item.getItemId();
	if (itemIndex == -1)
		{
		return super.onContextItemSelected(item);
		}

	int groupId = item.getGroupId();
	// Group 6 shows track info by storing the item and opening the progress dialog, whose
	// onPrepareDialog starts the fetch.
	if (groupId == 6)
		{ // Track info
		if (this.playlist != null)
			{
			AudioItem clickedItem = this.playlist.getItem(itemIndex);
			if (clickedItem != null)
				{
				clickedItem.type.isLiveStream();
				pendingItem = clickedItem;
				showDialog(DIALOG_ID_GETTING_TRACK_INFO);
				}
			}
		return true;
		}

	menuSwitch:
	switch (groupId)
		{
		case 1:
			// Groups 1 to 3 act only when their can-flag is set. With write-settings access the
			// request goes straight to the storage permission step; without it the user is first
			// sent to the system settings screen.
			if (canSetRingtone)
				{
				if (canWriteSettings())
					requestAudioSave(PERMISSION_REQUEST_RINGTONE, itemIndex);
				else
					requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, itemIndex);
				return true;
				}
			break;

		case 2:
			if (canSetNotification)
				{
				if (canWriteSettings())
					requestAudioSave(PERMISSION_REQUEST_NOTIFICATION, itemIndex);
				else
					requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, itemIndex);
				return true;
				}
			break;

		case 3:
			if (canSetAlarm)
				{
				if (canWriteSettings())
					requestAudioSave(PERMISSION_REQUEST_ALARM, itemIndex);
				else
					requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, itemIndex);
				return true;
				}
			break;

		case 4:
			{
			// Group 4 shares the clicked item's text as plain text through an ACTION_SEND intent;
			// a missing playlist or item only shows an error toast.
			if (canShare)
				{
				Intent intent = null;
				if (this.playlist != null)
					{
					AudioItem clickedItem = this.playlist.getItem(itemIndex);
					if (clickedItem != null)
						{
						String sharedText = buildNowPlayingText(clickedItem);
						if (sharedText.length() == 0)
							sharedText = getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, sharedText);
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
				if (intent != null)
					{
					startActivity(intent);
					return true;
					}
				}
			}
			break;
		
		default:
			switch (groupId)
				{
				case 11:
					{ // Download, then play when done
					if (this.playlist != null)
						{
						AudioItem clickedItem = this.playlist.getItem(itemIndex);
						if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.type.isLiveStream())
							{
							// Builds a PLAY intent for this position, wrapped as a PendingIntent
							// for the cache service to fire after the download so playback starts
							// when the file is ready, plus a PendingIntent that reloads the saved
							// playlist. Each gets its own RequestCodes.next() code, since
							// PendingIntents differing only in extras are otherwise treated as the
							// same one.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = this.playlist;
							String title = clickedItem.title;
							Intent completeIntent = new Intent("com.fenvanix.texasusa.audio.action.PLAY", null, this, AudioService.class);
							completeIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", itemIndex);
							completeIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null)
								{
								completeIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_ID", currentPlaylist.id);
								}
							completeIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_MANAGER_PREFIX", Radio110948_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								completeIntent.putExtra("com.fenvanix.texasusa.extra.TITLE", title);
							Intent loadIntent = Radio110948_PlaylistManager.loadIntent(this, "Radio110948_playlist.json");
							completeIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, completeIntent, 0);
							if (pendingIntent != null)
								{
								// A bound cache service takes the download directly; otherwise a
								// DOWNLOAD intent with the same autoplay PendingIntent starts it.
								// Either way the plain break leaves only the inner switch and
								// reaches the analytics calls below.
								if (audioCacheService != null)
									{
									audioCacheService.download(clickedItem.uri, false, true, pendingIntent);
									break;
									}
								Intent downloadIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", clickedItem.uri);
								downloadIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
								break;
								}
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
							}
						}
					// break menuSwitch leaves both switches and ends at the final return true,
					// skipping the analytics calls; every case in this group reports the item as
					// handled.
					break menuSwitch;
					}

				case 12:
					if (this.playlist != null)
						{
						AudioItem clickedItem = this.playlist.getItem(itemIndex);
						if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.type.isLiveStream())
							{
							if (audioCacheService != null)
								{
								// Queues a download without autoplay, directly on the bound
								// service or through a DOWNLOAD intent with AUTOPLAY false.
								audioCacheService.enqueueDownload(clickedItem.uri);
								return true;
								}
							Intent downloadIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", clickedItem.uri);
							downloadIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", false);
							startService(downloadIntent);
							return true;
							}
						}
					break menuSwitch;

				case 13:
					// Cancelling needs the bound cache service; without it nothing is sent.
					if (this.playlist != null && audioCacheService != null)
						{
						AudioItem clickedItem = this.playlist.getItem(itemIndex);
						if (clickedItem != null)
							{
							audioCacheService.cancelDownload(clickedItem.uri);
							return true;
							}
						}
					break menuSwitch;

				case 14:
				case 15:
					playTrack(itemIndex);
					break;

				case 16:
					// Pause and stop act only when the service is playing this same playlist and
					// the position is the current one; the play-requested flag is cleared first.
					if (audioService != null && this.playlist != null
							&& this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex))
						{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
						return true;
						}
					break menuSwitch;

				case 17:
					if (audioService != null && this.playlist != null
							&& this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex))
						{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
						return true;
						}
					break menuSwitch;

				case 18:
					// Resets a track's saved progress to 0. For the service's current track of
					// this playlist the service position is reset as well; otherwise only the
					// cache record changes, which needs the cache service. The list redraws when
					// something was reset.
					if (audioService != null && this.playlist != null)
						{
						boolean resetting = false;
						if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex))
							{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (audioCacheService != null)
								audioCacheService.setItemProgress(this.playlist.getUri(itemIndex), 0);
							resetting = true;
							}
						else if (audioCacheService != null)
							{
							audioCacheService.setItemProgress(this.playlist.getUri(itemIndex), 0);
							resetting = true;
							}
						if (resetting)
							{
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null)
								{
								adapter.notifyDataSetChanged();
								return true;
								}
							}
						}
					break menuSwitch;

				case 19:
					if (this.playlist != null)
						{
						AudioItem clickedItem = this.playlist.getItem(itemIndex);
						if (clickedItem != null)
							{
							if (audioCacheService != null)
								{
								// Deletes the cached copy, directly on the bound service or
								// through a DELETE intent.
								audioCacheService.deleteCachedFile(clickedItem.uri);
								return true;
								}
							Intent deleteIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", clickedItem.uri);
							startService(deleteIntent);
							return true;
							}
						}
					break menuSwitch;

				default:
					return super.onContextItemSelected(item);
				}
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		}

	return true;
	}

/**
 * Final step of a ringtone request. It needs mounted external storage and a valid playlist item;
 * live streams are refused, and a ringtone (type 1) is refused on a device without telephony.
 * Otherwise SetRingtoneService gets the item, the playlist folder and the type.
 */
private void setAudioAs(int itemIndex, int type)
	{
	String extState = Environment.getExternalStorageState();
	if (Environment.MEDIA_MOUNTED.equals(extState))
		{
		if (this.playlist != null)
			{
			AudioItem clickedItem = null;
			if (playlist.isValidIndex(itemIndex))
				clickedItem = playlist.getItem(itemIndex);
			if (clickedItem != null)
				{
				if (clickedItem.type.isLiveStream())
					{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					}
				else if (!isPhoneCapable() && type == 1)
					{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				else
					{
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_ITEM", clickedItem);
					setRingtoneIntent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					setRingtoneIntent.putExtra("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_TYPE", type);
					startService(setRingtoneIntent);
					}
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
		}
	else
		{
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

private String getTypeLabel(int type)
	{
	// Only types 1, 2 and 4 have labels; anything else throws IllegalArgumentException. Alarm
	// requests arrive as code 3 and are translated to type 4 before reaching here.
	int typeLabel = 0;
	switch (type)
		{
		case 2:
			typeLabel = R.string.notification_sound;
			break;
		//
		case 1:
			typeLabel = R.string.ringtone;
			break;
		//
		case 4:
			typeLabel = R.string.alarm_sound;
			break;
		//
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	
	return getString(typeLabel);
	}

/**
 * Storage permission step for WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog comes first
 * when the system advises one, then the permission is requested with the request type as request
 * code, answered in onRequestPermissionsResult. With it, setAudioAs runs at once and the pending
 * request is cleared.
 */
private void requestAudioSave(final int type, final int audioIndex)
	{
	this.pendingType = type;
	this.pendingIndex = audioIndex;
	if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
			String message = getString(R.string.file_save_permission_request);
			showPermissionDialog(message, new DialogInterface.OnClickListener()
				{
				@Override
				public final void onClick(DialogInterface dialog, int which)
					{
					switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							{
							String permissionToRequest = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
							// pendingType still holds the type stored at the top of this method
							// when OK is pressed.
							ActivityCompat.requestPermissions(Radio110948.this, new String[] {permissionToRequest}, pendingType);
							break;
							}

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							{
							pendingType = -1;
							pendingIndex = -1;
							break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
					{
					@Override
					public final void onCancel(DialogInterface dialog)
						{
						pendingType = -1;
						pendingIndex = -1;
						}
					});
			}
		else
			{
			String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
			ActivityCompat.requestPermissions(this, new String[] {permission}, type);
			}
		}
	else
		{
		switch (type)
			{
			case PERMISSION_REQUEST_RINGTONE:
				{
				setAudioAs(audioIndex, 1);
				break;
				}

			//
			case PERMISSION_REQUEST_NOTIFICATION:
				{
				setAudioAs(audioIndex, 2);
				break;
				}

			//
			case PERMISSION_REQUEST_ALARM:
				{
				setAudioAs(audioIndex, 4);
				break;
				}

			default:
				break;
			}
		this.pendingType = -1;
		this.pendingIndex = -1;
		}
	}

/**
 * Receives playback broadcasts from AudioService and ignores all of them unless the service is
 * playing this screen's playlist.
 */
public class AudioServiceReceiver extends BroadcastReceiver
	{
	@Override
	public void onReceive(Context context, Intent intent)
		{
		String action = intent.getAction();

		if (!isPlayingThisPlaylist())
			{
			return;
			}

		if ("com.fenvanix.texasusa.broadcast.STATE_CHANGED".equals(action))
			{
			// PlaybackState.valueOf needs the extra to be one of the enum's names; a null or
			// unknown name throws.
			String state = intent.getStringExtra("com.fenvanix.texasusa.extra.STATE");
			intent.getIntExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 0);

			switch (AudioService.PlaybackState.valueOf(state))
				{
				case Preparing:
					{
					// Preparing shows the new now-playing text, switches to the pause button and
					// restarts the time at 0:00.
					if (audioService != null)
						{
						setTrackTitle(audioService.getNowPlayingText());
						}

					updatePlayPause(true);
					stopBlinkTimer();

					if (seekBar != null)
						{
						seekBar.setProgress(0);
						}
					setTimeText("0:00");
					}
					break;

				case Stopped:
					// Stopped resets seek bar and time and clears a status line that holds
					// anything other than the no_track placeholder.
					resetSeekBar();
					updatePlayPause(false);
					stopBlinkTimer();
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{ // Status text was previously set - clear it
						setTrackTitle("");
						}
					break;
				
				case Playing:
					isPodcastPlayer();
					isRadioPlayer();
					// Playing restarts the one-second progress chain through refreshPlayerState;
					// Paused below blinks the time instead.
					refreshPlayerState();
					updatePlayPause(true);
					stopBlinkTimer();
					break;
				
				case Paused:
					updatePlayPause(false);
					startBlinkTimer();
					break;

				default:
					break;
				}
			
			// The list redraws after every state change so rows can reflect the playing item.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) 
				{
				adapter.notifyDataSetChanged();
				}
			}
		else if ("com.fenvanix.texasusa.broadcast.POSITION_CHANGED".equals(action))
			{
			// Position updates move the seek bar when there is one and always update the time
			// text.
			if (seekBar != null)
				{
				int pos = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
				
				seekBar.setProgress(pos);
				setTimeText(TimeFormatter.format(pos));
				}
			else
				{
				isRadioPlayer();
				int pos = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(pos));
				}
			}
		else if ("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			isNowPlayingEnabled();
			String nowPlayingText = intent.getStringExtra("com.fenvanix.texasusa.extra.NOW_PLAYING_TEXT");
			
			// An empty text becomes the no_track placeholder; while the service is stopped and a
			// non-placeholder status is showing, the title is blanked instead.
			if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
				nowPlayingText = getString(R.string.no_track);
				}
			else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
				nowPlayingText = "";
				}
			
			setTrackTitle(nowPlayingText);
			}
		else if (!"com.fenvanix.texasusa.broadcast.TRACK_CHANGED".equals(action)
				&& "com.fenvanix.texasusa.broadcast.ERROR".equals(action))
			{
			// Error broadcasts replace the title with the message when one is supplied;
			// TRACK_CHANGED is not acted on.
			String errorMessage = intent.getStringExtra("com.fenvanix.texasusa.extra.ERROR_MESSAGE");
			if (errorMessage != null)
				{
				setTrackTitle(errorMessage);
				}
			}
		}
	}

public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
	@Override
	public void onReceive(Context context, Intent intent)
		{
		isCacheSyncEnabled();
		}
	}

public class SetRingtoneReceiver extends BroadcastReceiver
	{
	@Override
	public void onReceive(Context context, Intent intent)
		{
		String action = intent.getAction();
		if (!"com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			"com.fenvanix.texasusa.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

public class PlaylistManagerReceiver extends BroadcastReceiver
	{
	@Override
	public void onReceive(Context context, Intent intent)
		{
		String action = intent.getAction();
		if ("com.fenvanix.texasusa.Radio110948.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{ // The playlists have been loaded - set the recycler adapter's playlist from this intent
			// Whether the service was in step with the old playlist is worked out before the
			// playlist is replaced, since matches() compares against the current one.
			boolean syncedAudioService = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches(playlist));
			// A loaded list always starts with repeat off and keeps the shuffle mode read from the
			// list being replaced.
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
			final Playlist newPlaylist = Radio110948_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
				{
				playlist = newPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				// syncServicePlaylist copies the service's current track and state into the new
				// list and installs it; savePlaylist then writes it back out.
				syncServicePlaylist(playlist);
				updateAdapter();
				savePlaylist();

				if (syncedAudioService)
					{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					}
				isPodcastPlayer();
				isRadioPlayer();
				refreshPlayerState();
				
				if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
					startBlinkTimer();
					}
				isCacheSyncEnabled();
				}
			}
		else if ("com.fenvanix.texasusa.Radio110948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
			// No usable saved copy, so the list is rebuilt from the resource arrays.
			expandPlaylist();
			}
		else if ("com.fenvanix.texasusa.Radio110948.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{ // The playlists have been expanded - set the recycler adapter's playlist from this intent
			// Same as a load but without saving here, because expandPlaylist asked the manager to
			// save after expanding; the refresh progress is hidden even when no playlist came
			// back.
			boolean syncedAudioService = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches(playlist));
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
			final Playlist newPlaylist = Radio110948_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
				{
				playlist = newPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				syncServicePlaylist(playlist);
				updateAdapter();

				if (syncedAudioService)
					{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					}
				isCacheSyncEnabled();
				}
			hideRefreshProgress();
			}
		else if (!"com.fenvanix.texasusa.Radio110948.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.fenvanix.texasusa.Radio110948.PlaylistManager.broadcast.ERROR".equals(action))
			{
			// Error broadcasts carry a PlaylistStatus name; only ERROR_EXPANDING needs action,
			// hiding the refresh progress. A name outside the enum throws from valueOf.
			String statusName = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS");
			if (statusName != null)
				{
				PlaylistStatus status = PlaylistStatus.valueOf(statusName);
				switch (status)
					{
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
 * Hands newPlaylist to the service while keeping playback in place. When the service holds a
 * different but matching object, the current index is taken from the service playlist if its item
 * there is the service's current item, otherwise found in newPlaylist by item and then by URI, and
 * applied only if valid; the playback state is copied too. A non-matching service playlist leaves
 * everything unchanged; a null one means newPlaylist is installed without copying anything.
 */
private void syncServicePlaylist(Playlist newPlaylist)
	{
	if (audioService != null && newPlaylist != null)
		{
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
			{
			Playlist.prepare();

			// Copy the player state info and current track from whichever playlist is currently playing
			if (servicePlaylist != newPlaylist)
				{
				if (!servicePlaylist.matches(newPlaylist))
					{ // servicePlaylist is different from playlist and newPlaylist - don't sync these playlists
					return;
					}

				int newPlaylistIndex = servicePlaylist.getCurrentIndex();
				if (newPlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newPlaylistIndex), audioService.getCurrentItem()))
					{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
						{
						newPlaylistIndex = newPlaylist.indexOf(currentItem);
						if (newPlaylistIndex == -1)
							{
							newPlaylistIndex = newPlaylist.indexOf(currentItem.uri);
							}
						}
					else
						{
						newPlaylistIndex = -1;
						}
					}
				if (newPlaylist.isValidIndex(newPlaylistIndex))
					{
					newPlaylist.setCurrentIndex(newPlaylistIndex);
					}
				}

			newPlaylist.playbackState = audioService.getPlaybackState();
			}
		
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
		}
	}

private void startBlinkTimer()
	{
	if (blinkTimer != null)
		{
		blinkTimer.start();
		}
	}

private void stopBlinkTimer()
	{
	// Stopping also forces the time visible so a stop during a hidden phase does not leave it
	// blank; nothing happens before the time view has been looked up.
	if (blinkTimer != null && currentTimeView != null)
		{
		blinkTimer.stop();
		currentTimeView.setVisibility(View.VISIBLE);
		}
	}

private void resetSeekBar()
	{
	// The seek bar is found lazily; the time resets to 0:00 even when no seek bar exists.
	if (seekBar == null)
		{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
	if (seekBar != null)
		{
		seekBar.setProgress(0);
		}
	setTimeText("0:00");
	}

/**
 * Brings the controls in line with the service, only for this screen's playlist. The title is set
 * only when trackTitleView has not been looked up yet, as after onStop or playTrack cleared it.
 * While playing, removeCallbacks before postDelayed keeps a single one-second chain running.
 */
private void refreshPlayerState()
	{
	if (audioService != null && isPlayingThisPlaylist())
		{
		if (audioService.isActive())
			{
			if (trackTitleView == null)
				{
				setTrackTitle(audioService.getNowPlayingText());
				}

			int position = audioService.getPosition();
			if (position != -1)
				{
				setTimeText(TimeFormatter.format(position));
				}
			else
				{
				setTimeText("0:00");
				}

			if (audioService.isPlaying() && currentTimeView != null)
				{
				currentTimeView.removeCallbacks(progressUpdater);
				currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		else
			{
			final String timeString = "0:00";
			setTimeText(timeString);
			}
		updatePlayPause(audioService.isPlaying());
		}
	}

// Reconciles the cached state of the playlist items with the cache and audio services
final class CacheSyncTask extends AsyncTask
	{
	/**
	 * Set by cacheConnection before execute(); doInBackground reads the activity's playlist and
	 * services through it from a worker thread.
	 */
	Radio110948 activity;

	@Override
	protected final Object doInBackground(Object[] params)
		{
		// For each playlist item known to the cache: a downloaded flag whose file is missing, or
		// with storage unavailable, is cleared; a DOWNLOADED state without the flag gets the flag
		// when the file exists or goes to NONE. The returned flag tells onPostExecute whether to
		// redraw.
		boolean cacheUpdated = false;
		if (activity.playlist != null && activity.audioCacheService != null)
			{
			boolean cacheAllowed = NetworkState.isExternalStorageAvailable();
			boolean downloadAllowed = NetworkState.isDownloadAllowed();
			if (activity.audioService != null)
				{
				// With the service on this playlist, playingItem is its current item; otherwise
				// AudioItem.empty() is used and findPlayingTrack keeps the status update below
				// from running.
				boolean findPlayingTrack = activity.playlist.matches(activity.audioService.getPlaylist());
				AudioItem playingItem = findPlayingTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int size = activity.playlist.size();
				for (int ii = 0; ii < size && !isCancelled(); ++ii)
					{
					AudioItem item = activity.playlist.getItem(ii);
					if (item != null)
						{
						String url = item.uri;
						boolean isPlayingItem = item.isSameAs(playingItem);
						if (activity.audioCacheService.hasItem(url))
							{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							if (cacheItem.downloaded)
								{
								if (!(cacheAllowed && activity.cachedFileExists(cacheItem.fileName)))
									{ // The state said it was cached, but it was wrong
									activity.audioCacheService.setItemDownloaded(url, false);
									cacheUpdated = true;
									}
								}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
								if (cacheAllowed && activity.cachedFileExists(cacheItem.fileName))
									{
									activity.audioCacheService.setItemDownloaded(url, true);
									}
								else
									{
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								cacheUpdated = true;
								}

							CacheItem.CacheState state = cacheItem.state;
							// QUEUED items are queued again when downloads are allowed and the
							// item is a downloadable non-live track. A PLAYING or STREAMING mark
							// on anything but the service's current item becomes STOPPED.
							if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
								{
								if (item.isDownloadable() && !item.type.isLiveStream())
									{
									activity.audioCacheService.enqueueDownload(item.uri);
									}
								}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!findPlayingTrack || !isPlayingItem))
								{ // Item was marked as playing, but it isn't the one being played
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								cacheUpdated = true;
								}
							}
						// The current item gets STREAMING or PLAYING while the service plays,
						// PAUSED while paused, and keeps its state otherwise. For example, a
						// streamed current track marked PLAYING is switched to STREAMING.
						if (findPlayingTrack && isPlayingItem)
							{
							AudioCacheService cacheService;
							CacheItem.CacheState newState;
							if (activity.audioService.isPlaying())
								{
								if (activity.audioService.isStreaming())
									{
									cacheService = activity.audioCacheService;
									newState = CacheItem.CacheState.STREAMING;
									}
								else
									{
									cacheService = activity.audioCacheService;
									newState = CacheItem.CacheState.PLAYING;
									}
								}
							else
								{
								if (!activity.audioService.isPaused())
									{ // Don't change the status
									continue;
									}
								cacheService = activity.audioCacheService;
								newState = CacheItem.CacheState.PAUSED;
								}
							cacheService.setItemStatus(url, newState);
							cacheUpdated = true;
							}
						}
					}
				}
			else
				{
				// Without the audio service only the download reconciliation runs; playback marks
				// are left as they are.
				int size = activity.playlist.size();
				for (int ii = 0; ii < size && !isCancelled(); ++ii)
					{
					AudioItem item = activity.playlist.getItem(ii);
					if (item != null)
						{
						String url = item.uri;
						if (activity.audioCacheService.hasItem(url))
							{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							if (cacheItem.downloaded)
								{
								if (cacheAllowed && activity.cachedFileExists(cacheItem.fileName))
									{
									continue;
									}
								activity.audioCacheService.setItemDownloaded(url, false);
								}
							else
								{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
									continue;
									}
								if (cacheAllowed && activity.cachedFileExists(cacheItem.fileName))
									{
									activity.audioCacheService.setItemDownloaded(url, true);
									}
								else
									{
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
							cacheUpdated = true;
							}
						}
					}
				}
			}
		else if (activity.playlist != null)
			{
			AudioCacheService cacheService = activity.audioCacheService;
			}

		return new Boolean(cacheUpdated);
		}

	@Override
	protected final void onCancelled()
		{
		}

	@Override
	protected final void onPostExecute(Object result)
		{
		// A cancelled task, or one that changed nothing, leaves the list as it is.
		Boolean cacheUpdated = (Boolean)result;
		if (!isCancelled() && cacheUpdated && activity.recyclerView != null)
			{
			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			if (adapter != null)
				{
				adapter.notifyDataSetChanged();
				}
			}
		}
	}

/**
 * The playlist travels to the manager through its static setCurrentPlaylist; the intent carries
 * only the file name.
 */
private void savePlaylist()
	{
	Intent saveIntent = new Intent("com.fenvanix.texasusa.Radio110948.PlaylistManager.action.SAVE", null, this, Radio110948_PlaylistManager.class);
	saveIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110948_playlist.json");
	Radio110948_PlaylistManager.setCurrentPlaylist(playlist);
	startService(saveIntent);
	}

@Override
public void onDelayedAdLoad()
	{
	super.onDelayedAdLoad();

	LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
	AdManager.loadContentAd(this, contentAdLayout);
	}

@Override
protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor)
	{
	// -1 means no swatch color; the controls keep their background and only the title color is
	// applied.
	if (swatchColor != -1)
		{
		this.swatchColor = swatchColor;

		LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
		if (musicControlsLayout != null)
			{
			musicControlsLayout.setBackgroundColor(this.swatchColor);
			}
		}

	applyToolbarColor(swatchTitleColor);
	}

/**
 * A title color of -1 resolves the foreground color of the toolbar theme; with no theme resource
 * toolbarColor keeps its previous value. The chosen color tints play, pause and stop and colours
 * the title and time text.
 */
private void applyToolbarColor(int swatchTitleColor)
	{
	if (swatchTitleColor == -1)
		{ // Use the toolbar theme's color
		int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (styleId != 0)
			{
			swatchTitleColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveColor(this, styleId));
			this.toolbarColor = swatchTitleColor;
			}
		}
	else
		{
		this.toolbarColor = swatchTitleColor;
		}

	this.accentColor = this.toolbarColor;

	int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
	if (styleId != 0)
		{
		this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveColor(this, styleId), this.toolbarColor);
		}

	ImageView playIcon = (ImageView)findViewById(R.id.play);
	if (playIcon != null)
		{
		playIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
	if (pauseIcon != null)
		{
		pauseIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	TextView title = (TextView)findViewById(R.id.track_title);
	if (title != null)
		{
		title.setTextColor(this.toolbarColor);
		}
	TextView current = (TextView)findViewById(R.id.time_current);
	if (current != null)
		{
		current.setTextColor(this.toolbarColor);
		}
	ImageView stopIcon = (ImageView)findViewById(R.id.stop);
	if (stopIcon != null)
		{
		stopIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
	if (playlist != null)
		{ // Set the shuffle mode but don't reshuffle the playlist
		playlist.shuffleMode = shuffleMode;
		}

	// The service's playlist may be a different object from the UI one, so both get the mode,
	// which is also stored under SHUFFLE_MODE; commit() writes synchronously.
	Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
	if (servicePlaylist != null)
		{
		servicePlaylist.shuffleMode = shuffleMode;
		}

	SharedPreferences prefs = getPrefs();
	if (prefs != null)
		{
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null)
			{
			editor.putString(SHUFFLE_MODE, shuffleMode.name());
			editor.commit();
			}
		}

	if (message != null && message.length() > 0)
		{
		showToast(message);
		}
	}

private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
	// Repeat goes to the service through its setter, to the UI playlist directly, and to
	// preferences under REPEAT_MODE.
	if (audioService != null)
		audioService.setRepeatMode(repeatMode);

	if (playlist != null)
		playlist.repeatMode = repeatMode;

	SharedPreferences prefs = getPrefs();
	if (prefs != null)
		{
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null)
			{
			editor.putString(REPEAT_MODE, repeatMode.name());
			editor.commit();
			}
		}

	if (message != null && message.length() > 0)
		showToast(message);
	}

private Playlist.ShuffleMode getCurrentShuffleMode()
	{
	// Takes the UI playlist's mode first, then the service's, and falls back to SEQUENTIAL; the
	// stored preference is not consulted.
	Playlist.ShuffleMode shuffleMode = null;
	if (shuffleMode == null)
		{
		if (playlist != null)
			return playlist.shuffleMode;
		if (audioService != null)
			return audioService.getShuffleMode();
		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

	return shuffleMode;
	}

private SharedPreferences getPrefs()
	{
	// A fixed-name preferences file, unlike the per-activity getPreferences file used for scroll
	// position and current track.
	return getSharedPreferences("com.fenvanix.texasusa.AudioActivity", Context.MODE_PRIVATE);
	}

private void setTrackTitle(String title)
	{
	// statusText is kept even when no view is found, because onSaveInstanceState saves it and the
	// Stopped checks compare against it.
	statusText = title;
	if (trackTitleView == null)
		{
		trackTitleView = (TextView)findViewById(R.id.track_title);
		}
	if (trackTitleView != null)
		{
		trackTitleView.setText(title);
		}
	}

private void setTimeText(String time)
	{
	if (currentTimeView == null)
		{
		currentTimeView = (TextView)findViewById(R.id.time_current);
		}
	if (currentTimeView != null)
		{
		currentTimeView.setText(time);
		}
	}

private void playTrack(int clickPosition)
	{
	// Moves the UI playlist's cursor, then starts the service on this list at that position when
	// both the adapter item and the service exist; otherwise only the cursor moves. If the
	// connection is not up yet, the play intent also binds the service so onServiceConnected can
	// refresh the controls.
	if (this.playlist != null)
		{
		this.playlist.setCurrentIndex(clickPosition);
		}

	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	AudioItem clickedItem = adapter != null ? (AudioItem)adapter.getItem(clickPosition) : null;
	if (clickedItem != null && audioService != null)
		{
		audioService.setPlaylist(this.playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);
		Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		playIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", clickPosition);
		startService(playIntent);

		// Clearing the cached title view makes refreshPlayerState write the new now-playing text.
		trackTitleView = null;
		if (!serviceBound)
			{
			this.serviceBindRequested = true;
			this.bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		else
			{
			refreshPlayerState();
			}
		}
	}

private void expandPlaylist()
	{
	// Get a PlaylistExpander to make a list from the track resources, then save it
	Intent expanderIntent = new Intent("com.fenvanix.texasusa.Radio110948.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio110948_PlaylistManager.class);
	// The expander here carries only path, modes and owner; the manager fills it from the four
	// resource ids, saves it to the JSON file, and answers with PLAYLIST_EXPANDED.
	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	expander.path = "Radio110948/radio_playlist_481928_504518_110948";
	expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
	expander.shuffleMode = getCurrentShuffleMode();
	expander.repeatMode = Playlist.RepeatMode.OFF;
	expander.ownerClassName = getClass().getName();
	Radio110948_PlaylistManager.setCurrentPlaylist(expander.build());
	expanderIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio110948_track_files);
	expanderIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio110948_track_titles);
	expanderIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio110948_track_descriptions);
	expanderIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio110948_track_types);
	expanderIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110948_playlist.json");
	expanderIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	startService(expanderIntent);
	showRefreshProgress();
	}

private void showRefreshProgress()
	{
	// Before the menu exists there is no view to expand, so the request is remembered in
	// startProgressOnReady for onCreateOptionsMenu.
	boolean doAfterLoad = refreshItem == null;
	if (refreshItem != null)
		MenuItemCompat.expandActionView(refreshItem);
	startProgressOnReady = doAfterLoad;
	}

private void hideRefreshProgress()
	{
	if (refreshItem != null)
		MenuItemCompat.collapseActionView(refreshItem);
	startProgressOnReady = false;
	}

private void savePlaybackPosition()
	{
	if (layoutManager != null)
		{
		// The first fully visible row is saved; NO_POSITION (-1), as with an empty list, is stored
		// as 0.
		int firstViewPos = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstViewPos == RecyclerView.NO_POSITION)
			firstViewPos = 0;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
			{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
				{
				editor.putInt("listIndex", firstViewPos);
				if (playlist != null)
					{ // Save the player state and current track number
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
				editor.commit();
				}
			}
		}
	}

private void updateAdapter()
	{
	if (recyclerView == null)
		return;

	if (recyclerView.getAdapter() == null)
		{
		// The adapter is created once with this activity as its click and context-menu listener;
		// later calls only swap in the new playlist. The row saved by savePlaybackPosition is
		// scrolled to each time.
		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio110948));
		}
	else
		{
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
			{
			adapter.setPlaylist(playlist);
			}
		}

	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	if (prefs != null)
		{
		int listIndex = prefs.getInt("listIndex", 0);
		if (layoutManager != null)
			layoutManager.scrollToPosition(listIndex);
		}

	if (playlist != null && audioService != null)
		{
		// Autoplay needs both the playlist and the service; without them the flags stay set for
		// onServiceConnected.
		if (this.autoPlayTrack >= 0)
			{ // The selected track
			boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
			// Autoplay starts only when the service is stopped or paused on another list.
			// autoPlayTrack is cleared either way, and autoPlayOnStart after any attempt.
			if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist))
				{
				playTrack(this.autoPlayTrack);
				}
			this.autoPlayTrack = -1;
			}
		else
			{
			if (!this.autoPlayOnStart)
				return;
			// Start playback from the beginning of the playlist
			boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist))
				{
				playTrack(0);
				}
			}
		this.autoPlayOnStart = false;
		}
	}

private void showToast(String message)
	{
	// A single Toast is reused, so a quick series of messages replaces the text instead of
	// queueing several toasts.
	if (message != null && message.length() > 0)
		{
		if (toast == null)
			{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
		if (toast != null)
			{
			toast.setText(message);
			toast.show();
			}
		}
	}
}
