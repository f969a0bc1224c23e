/*
 * Shows one radio playlist and drives its playback through three services: a bound playback
 * service, a bound audio cache service and a playlist manager service that is started with
 * intents. onStart binds both services and registers three local broadcast receivers, and onStop
 * unbinds and unregisters them, so those calls must stay paired across the two callbacks. The
 * playlist is built directly from resource arrays, or it arrives from the playlist manager, whose
 * LOADED and EXPANDED broadcasts replace the playlist field and pass it to the playback service.
 * Buttons and menu items send action intents to the service, and the state, position and title
 * broadcasts it sends back update the controls and the list. Context menu entries set ringtones
 * behind write-settings and storage permission prompts, share text, open track info dialogs and
 * manage cached downloads.
 */
package com.fenvanix.texasusa;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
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
 * Acts as its own click listener and as the adapter's item click and context menu listener, so the
 * PlaylistAdapter created in refreshPlaylistAdapter receives this activity in all three roles.
 */
public class Radio110963 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Static, so one helper is shared by every instance of this activity. isParentReachable asks
	 * it about the "material" key.
	 */
	private static AndromoActivity.NavigationHelper parentHelper = new AndromoActivity.NavigationHelper();
	/**
	 * -1 is a sentinel that onCreate replaces with AppUtils.getAccentColor. The value is later
	 * passed to AppUtils.getAppName when the share text falls back to the application name.
	 */
	int appAccentColor = -1;
	/**
	 * Written only by onToolbarSwatchReady, and only when the swatch is not -1. It becomes the
	 * background of the music_controls layout.
	 */
	private int toolbarColor;
	/**
	 * -1 when no ringtone request is waiting. Otherwise 1, 2 or 3 for ringtone, notification or
	 * alarm.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Track index of the waiting ringtone request, or -1.
	 */
	private int pendingPermissionAction = -1;
	/**
	 * Replaced on every onStart by the value read from PodcastPreferences.getPlayerType.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/** Used for displaying short messages at the bottom of the screen */
	private Toast toast = null;
	/**
	 * ARGB tint for the play, pause and stop icons and for the title and time text.
	 * applyThemeColor overwrites it, except when it gets -1 and no toolbar theme resolves, in
	 * which case the previous value stays.
	 */
	private int themeColor = 0xdfffffff;
	/**
	 * Recomputed by applyThemeColor. It equals themeColor unless a toolbar theme exists, in which
	 * case ThemeUtils.getSecondaryColor derives it from that theme and themeColor.
	 */
	private int derivedColor = 0xdfffffff;
	/**
	 * Set true in onServiceConnected and false in onServiceDisconnected or onStop. playTrack uses
	 * it to decide between binding again and refreshing the UI at once.
	 */
	private boolean serviceBound = false;
	/**
	 * True from the bind call until onStop. It keeps onStart from binding twice.
	 */
	private boolean serviceStarting = false;
	/**
	 * Each of these flags gates both the context menu entry and the matching case in
	 * onContextItemSelected, so a disabled type is ignored even if an item with its group id
	 * arrives.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * Gates both the share context menu entry (group 4) and its handler.
	 */
	private boolean shareContextEnabled = true;
	/**
	 * Chooses in onCreateOptionsMenu between pinning the share item as an always-visible action
	 * and removing it from the menu.
	 */
	private boolean showShareAction = true;
	/** Bound playback service */
	private AudioService audioService;
	/** Bound audio cache service */
	private AudioCacheService audioCacheService;
	/**
	 * True only between the cache connection callback and onStop or a disconnect. onStart binds
	 * the cache service while it is false.
	 */
	private boolean cacheBound;
	/**
	 * Each receiver field is null while unregistered. onStart creates and registers a receiver
	 * only when its field is null, and onStop clears the field after unregistering.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Obtained in onCreate, before onStart uses it to register the receivers. Local broadcasts are
	 * delivered only inside this app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * A new task is created on every cache service connection and cancelled in onStop, so a late
	 * result from a stopped activity is skipped in onPostExecute.
	 */
	private CacheSyncTask refreshTask;
	/**
	 * Inflated by onCreateDialog for id 2. It is read by onPrepareDialog to fill the sections and
	 * by onSaveInstanceState to read the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog. It is saved only while the dialog shows, restored
	 * in onCreate with 0 as the default, and applied through a posted scrollTo.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are filled by showTrackInfo or restored from the bundle, and rendered
	 * by onPrepareDialog for id 2. An empty or null section is hidden. showTrackInfo sets artist,
	 * album and year to "", so those sections only show values restored from a bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being looked up for dialog 3. It is set before showDialog(3),
	 * cleared when a lookup ends or is cancelled, and saved so a recreated activity knows a lookup
	 * was running.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running lookup task, or null. The progress dialog's cancel listener and onDestroy cancel
	 * it, and showTrackInfo clears it once a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with live stream URIs by isDifferentFromLast, and saved across recreation.
	 */
	volatile String lastHtml;
	/** True if the playlist can be expanded from its track resources */
	private boolean playlistExpandable;
	/** True if the first track should start playing once the service is bound */
	private boolean autoPlayPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/** Bindings to various views */
	protected RecyclerView recyclerView;
	/**
	 * Created in onCreate. refreshPlaylistAdapter scrolls it to the saved "listIndex", and
	 * savePlaybackState reads its first completely visible row.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and it stays null when
	 * needRefreshAction is false. The refresh animation helpers check it before touching the
	 * action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True if the refresh animation should start as soon as the refresh menu item exists.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True if the options menu should include a Refresh action button.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
	 * clear it, and onCreate restores it from the bundle.
	 */
	boolean showingTrackInfo;
	/**
	 * May be replaced by the service's own instance in onServiceConnected, or by the playlist
	 * manager's result in PlaylistManagerReceiver. Code that caches it must re-read the field.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheServiceHolder pendingLoader;
	// From main content view:
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * The last text passed to setTrackTitle, even when no title view exists. It is saved across
	 * recreation and compared with the no_track string to decide whether a stop blanks the title.
	 */
	private String statusText;
	/**
	 * Rotation of the default display when onCreate ran, or -1 when no display was available.
	 */
	private int initialRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" launch extra. -1 means none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Each tick applies the current flag and then flips it. Starting from false, the ticks give
	 * INVISIBLE, VISIBLE, INVISIBLE and so on, so the time display blinks.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// currentTimeView is looked up lazily by setCurrentTimeText, so a tick before that
			// lookup does nothing and also leaves progressVisible unchanged.
			if(currentTimeView != null)
			{
				currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
				progressVisible = !progressVisible;
			}
		}
	});
	/**
	 * Read and flipped only by progressBlinker's runnable.
	 */
	private boolean progressVisible = false;
	/**
	 * Built on the thread that creates the activity, which is the main thread. Runnables posted
	 * from lookup callbacks therefore run where dialogs may be shown and removed.
	 */
	private final Handler handler = new Handler();
	/**
	 * Shared by onStart and playTrack for binding, and by onStop for unbinding. Its callbacks run
	 * on the main thread.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The reference taken from the binder may be null, which is why every use below checks
			// audioService first.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			// Refreshes title, time and buttons before the playlist reconciliation.
			// updateNowPlayingUi changes nothing unless the service already plays this playlist.
			updateNowPlayingUi();

			// While the player is paused, the time display blinks
			if(audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if(progressBlinker != null)
				{
					progressBlinker.start();
				}
			}

			if(playlist != null)
			{
				if(audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					// A null or empty service playlist means the service has nothing to play yet.
					// In that case this activity's playlist is handed over instead of adopting the
					// service's.
					if(servicePlaylist == null || servicePlaylist.size() == 0)
					{
						// The service has no playlist yet, so tell it which playlist should be used.
						audioService.setPlaylist(playlist);
						// Every path in this activity that hands the service a playlist or a play
						// intent writes the same player type 3 and turns the service's auto play
						// off.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}
					else if(playlist.matches(servicePlaylist))
					{
						// The local playlist is replaced by the service's own instance when the
						// ids match. That way index and state changes made by the service are seen
						// here and by the adapter.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// recyclerView was assigned in onCreate, and binding starts only in
						// onStart or playTrack, so it is set by the time this callback runs.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}

					// See if a track should start playing now that the service is bound
					boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
					// A requested track index takes priority over the pending first-track start,
					// and both requests are used up here. For example, a service paused on another
					// playlist gives canAutoPlay true, so the requested track starts. A service
					// paused on this playlist gives false, and nothing starts.
					if(autoPlayTrack >= 0)
					{
						if(canAutoPlay)
							playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if(autoPlayPending)
					{
						if(canAutoPlay)
							playTrack(0);
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	/**
	 * On connection, the cache file is selected and loaded, and then a CacheSyncTask reconciles
	 * the list with the cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			// The shared cache file is selected before this activity's own cache file is loaded.
			// CacheSyncTask runs only after both calls, so it sees the loaded entries.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadCache("Radio110963_cache.dat");
			refreshTask = new CacheSyncTask();
			// The activity field must be set before execute, because doInBackground reads
			// everything through it.
			refreshTask.activity = Radio110963.this;
			refreshTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingLoader = null;
		}
	};
	/** Updates the seek bar and the time display once a second while playing */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					// Branch for when the seek bar has been found. The bar and the time text move
					// together.
					int position = audioService.getPosition();
					// A position of -1 means the service has no position. The display falls back
					// to "0:00".
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// The updater reposts itself only while the service reports playing, so the
					// once-a-second loop ends by itself on pause or stop.
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(Radio110963.this.progressUpdater, 1000L);
					}
					return;
				}
				// Branch without a seek bar. Only the time text is updated, and the next tick is
				// posted on the time view instead.
				int position = audioService.getPosition();
				if(position != -1)
				{
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					setCurrentTimeText("0:00");
				}
				if(audioService.isPlaying())
				{
					currentTimeView.postDelayed(Radio110963.this.progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text for one item: the title with its non-empty album, artist and year in
	 * parentheses, then the URI if the item has a link. The result is formatted into
	 * R.string.listening_to. For example, title "Song", empty album, artist "Band" and year "1999"
	 * give "Song (Band, 1999)", and with a link to uri "u" this becomes "Song (Band, 1999) u". A
	 * null item formats an empty string.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String nowPlayingText = "";
		if(audioItem != null)
		{
			String trackTitle = audioItem.title;
			if(trackTitle != null && trackTitle.length() > 0)
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses are added only when at least one detail exists. A title with no
				// details stays bare.
				if(hasAlbum || hasArtist || hasYear)
				{
					String details = trackTitle + " (";
					if(hasAlbum)
					{
						details += album;
						if(hasArtist)
						{
							details += ", " + artist;
						}
						if(hasYear)
						{
							details += ", " + year;
						}
					}
					else if(hasArtist)
					{
						details += artist;
						if(hasYear)
						{
							details += ", " + year;
						}
					}
					else if(hasYear)
					{
						details += year;
					}
					trackTitle = details + ")";
				}
				if(audioItem.hasLink())
				{
					// The URI follows the decorated title after one space.
					nowPlayingText = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + audioItem.uri;
				}
				else
				{
					nowPlayingText = trackTitle;
				}
			}
			else
			{
				// With no title, the URI alone is used. When both are empty, nowPlayingText stays
				// "".
				String uri = audioItem.uri;
				if(uri != null && uri.length() > 0)
				{
					nowPlayingText = audioItem.uri;
				}
			}
		}
		// The text is always passed through the listening_to format string, even when it is empty.
		return getString(R.string.listening_to, nowPlayingText);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio110963_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Names of parent activity classes, read from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Delegates to the static helper shared by all instances.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentHelper.isReachable(this, "material");
	}

	/**
	 * The type (1 ringtone, 2 notification, 3 alarm) is also used as the permission request code.
	 * onRequestPermissionsResult maps codes 1 to 3 back to ringtone types. The track index waits
	 * in pendingPermissionAction until the result arrives.
	 */
	private void setRingtoneWithPermission(int type, int trackIndex)
	{
		// The request is stored before the permission check, because the rationale dialog and
		// onRequestPermissionsResult read these fields later rather than the arguments.
		pendingPermissionType = type;
		pendingPermissionAction = trackIndex;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED)
		{
			// Types outside 1 to 3 fall through without any action, and the pending fields are
			// then cleared below.
			switch(type)
			{
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The action completed without asking, so no request is left pending.
			pendingPermissionType = -1;
			pendingPermissionAction = -1;
		}
		else
		{
			// If the storage permission was refused before, a rationale dialog is shown first. Its
			// OK button sends the actual request.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case Dialog.BUTTON_POSITIVE:
								// The request code is read from pendingPermissionType when OK is
								// clicked, not captured at dialog creation, so it must still hold
								// the type at that point.
								ActivityCompat.requestPermissions(Radio110963.this, new String[]{
										Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							case Dialog.BUTTON_NEGATIVE: // Fall through
							default: // User cancelled
								pendingPermissionType = -1;
								pendingPermissionAction = -1;
								break;
						}
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), listener,
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionType = -1;
								pendingPermissionAction = -1;
							}
						});
			}
			else
			{
				// With no rationale needed, the system prompt is requested straight away. The type
				// doubles as the request code, and the pending fields stay set until the result
				// arrives.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
	}

	/**
	 * Starts the playlist manager service to load the playlist.
	 *
	 * @param maxAgeMillis
	 *         Maximum age for cached playlist, either 0 for no cache or a positive number.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		// The action is sent to Radio110963_PlaylistManager. Its outcome returns as a
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
		Intent intent = new Intent("com.fenvanix.texasusa.Radio110963.PlaylistManager.action.LOAD", null, this,
				Radio110963_PlaylistManager.class);
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110963_playlist.json");
		// Callers pass 0 or 86,400,000 ms (one day, 1 * 24 * 60 * 60 * 1000).
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Called with a lookup result, which may come from another thread. It stores the dialog text
	 * and then, on the handler's thread, swaps the progress dialog for the info dialog.
	 */
	void showTrackInfo(AudioItem item, StreamInfo streamInfo)
	{
		// The lookup has finished, so the progress dialog's cancel listener has nothing to cancel.
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if(handler != null)
		{
			// The handler was created on the activity's main thread, so the dialog changes run
			// there even when a lookup task calls back from elsewhere.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Removes the progress dialog (id 3) so the info dialog replaces it. Removal
					// also makes the next showDialog(3) create a fresh dialog.
					removeDialog(3);

					String trackInfoTitle;
					String trackInfoShoutcast;
					// StreamInfo.empty() is compared by identity. An empty instance passed in
					// means no statistics section.
					if(streamInfo != null && streamInfo != StreamInfo.empty())
					{
						String lineSeparator = System.getProperty("line.separator");
						// A non-empty song title is placed under the item title after a blank
						// line. For example, title "Station" and song "News" give "Station", an
						// empty line, then "News".
						trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + lineSeparator
								+ lineSeparator + streamInfo.getSongTitle() : item.title;
						// A status of 0 is shown as offline and any other value as online.
						trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline) + lineSeparator
								+ getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
								streamInfo.uniqueListeners)
								+ lineSeparator + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
								+ lineSeparator + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
								+ lineSeparator + getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					Radio110963.this.trackInfoTitle = trackInfoTitle;
					Radio110963.this.trackInfoShoutcast = trackInfoShoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// The scroll resets to the top for each new lookup. Only a restored bundle
					// brings back an earlier offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog(2) creates the dialog once through onCreateDialog, and then
					// onPrepareDialog fills it from the fields set just above on every showing.
					showDialog(2);
					String currentHtml = item.uri;
					isDifferentFromLast(currentHtml);
				}
			});
		}
	}

	/**
	 * One listener serves both OK and Cancel and tells them apart by the which argument.
	 * Dismissing the dialog by other means goes to the separate cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
				.show();
	}

	/**
	 * Updates the appearance of the playback activity control buttons.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// "showPlay" is true when the pause button should show. That requires both that the
		// service is playing and that it plays this playlist. Exactly one of the two buttons is
		// visible.
		boolean showPlay = playing;
		// isPlayingThisPlaylist is checked only when the service is playing. For example, a
		// service playing another playlist still leaves the play button showing here.
		if(showPlay)
		{
			showPlay = isPlayingThisPlaylist();
		}
		// The buttons are cached lazily because this may run before onCreate's lookups or after
		// the controls are inflated.
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(showPlay)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(showPlay)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns whether the given value is set and differs from the last recorded one.
	 */
	private boolean isDifferentFromLast(String currentHtml)
	{
		// A null value is never different. A non-null value with lastHtml still null is.
		return currentHtml != null && !currentHtml.equals(lastHtml);
	}

	/**
	 * Stores the ringtone request and asks the user to open the system write-settings screen.
	 * onActivityResult with code 50 then retries or clears the request.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex)
	{
		pendingPermissionType = type;
		pendingPermissionAction = trackIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// A package URI opens the write settings page for this application rather
						// than the general list.
						intent.setData(Uri.parse("package:com.fenvanix.texasusa"));
						// The request code 50 is matched in onActivityResult, which resumes the
						// stored ringtone request.
						startActivityForResult(intent, 50);
						break;
					case Dialog.BUTTON_NEGATIVE: // Fall through
					default: // User cancelled
						pendingPermissionType = -1;
						pendingPermissionAction = -1;
						break;
				}
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener,
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionAction = -1;
					}
				});
	}

	/**
	 * Writes the mode to this activity's playlist, the service's playlist and the audio
	 * preferences file, then shows the optional toast. A null or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		// The service may hold a different Playlist instance, so both copies get the mode.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}

		// Modes go to a named preferences file. List position uses this activity's own file from
		// getPreferences.
		SharedPreferences preferences = getAudioPreferences();
		if(preferences != null)
		{
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if(preferencesEditor != null)
			{
				// The mode is stored as its enum constant name under "PLAYLIST_MODE".
				preferencesEditor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously on the calling thread and returns only after the
				// write.
				preferencesEditor.commit();
			}
		}

		if(toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Applies the repeat mode through the service's setter and to this activity's playlist,
	 * persists it under "REPEAT_MODE", and shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if(playlist != null)
		{
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if(preferences != null)
		{
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if(preferencesEditor != null)
			{
				preferencesEditor.putString("REPEAT_MODE", mode.name());
				preferencesEditor.commit();
			}
		}

		if(toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Returns whether or not the cached file for the specified item exists.
	 *
	 * @param fromUri
	 *         Location of the audio item
	 */
	boolean isItemDownloaded(String fromUri)
	{
		// False for an empty or null URI, or when the cache service is not bound. Otherwise it
		// only checks that the file exists.
		return audioCacheService != null && fromUri != null && fromUri.length() > 0
				&& new File(audioCacheService.getItemPath(fromUri)).exists();
	}

	/**
	 * Null and empty messages are ignored, so callers can pass an unset message without checking.
	 */
	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			// One Toast is reused, so a new message replaces the one on screen instead of queuing
			// behind it.
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Applies the color scheme to the player controls.
	 *
	 * @param color
	 *         ARGB color specification or -1 to use default theme color.
	 */
	private void applyThemeColor(int color)
	{
		// A color of -1 asks for the foreground color of the resolved toolbar theme. Any other
		// value is used as the ARGB tint as given.
		if(color == -1)
		{
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			// With no toolbar theme and color -1, themeColor keeps its previous value.
			if(themeId != 0)
			{
				themeColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveColor(this, themeId));
			}
		}
		else
		{
			themeColor = color;
		}
		// derivedColor falls back to themeColor when no toolbar theme resolves.
		derivedColor = themeColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(themeId != 0)
		{
			derivedColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveColor(this, themeId), themeColor);
		}
		// SRC_IN keeps each icon's shape and replaces its pixels with themeColor. The views are
		// looked up on each call rather than cached.
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if(playImage != null)
		{
			playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if(pauseImage != null)
		{
			pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if(textView != null)
		{
			textView.setTextColor(themeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if(textView != null)
		{
			textView.setTextColor(themeColor);
		}

		ImageView stopImage = (ImageView)findViewById(R.id.stop);
		if(stopImage != null)
		{
			stopImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the specified item as the device ringtone, notification sound, or alarm sound.
	 *
	 * @param trackIndex
	 *         Playlist index of item
	 * @param ringtoneType
	 *         Either TYPE_RINGTONE, TYPE_ALARM, or TYPE_NOTIFICATION
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		// Checks run in this order: storage mounted, playlist present, valid index, not a live
		// stream, then telephony for ringtones only. Each failure shows its own message.
		if("mounted".equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				AudioItem audioItem = null;
				if(playlist.isValidIndex(trackIndex))
				{
					audioItem = playlist.getItem(trackIndex);
				}
				if(audioItem != null)
				{
					// A live stream can't be set as a ringtone
					if(audioItem.type.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else if(!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The actual ringtone work runs in SetRingtoneService. Its completion or
						// error comes back as a broadcast to SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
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
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The time view is looked up on first use, and a missing view makes the call a no-op. The same
	 * cached view is used by the blinker and the progress updater.
	 */
	private void setCurrentTimeText(String timeText)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Passes the track index to the service and sets it as the current playlist index.
	 *
	 * @param trackIndex
	 *         Index of track
	 */
	private void playTrack(int trackIndex)
	{
		// Set item as active playlist track
		if(playlist != null)
		{
			// The playlist index moves first, so the list marks the track even if the service is
			// not bound and nothing is sent.
			playlist.setCurrentIndex(trackIndex);
		}
		// Start audio service with intent set to the active track
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if(item != null && audioService != null)
		{
			// The service is given this playlist before the play intent, so the index in the
			// intent refers to this list.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			// The intent uses the service's own play action and its runtime class, and the track
			// index travels as an extra.
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// updateNowPlayingUi only writes the title while this cached view is null. Clearing it
			// here makes the new track's title appear right after playback starts.
			trackTitleView = null;
			// When not yet bound, the connection callback refreshes the UI once binding completes.
			if(!serviceBound)
			{
				serviceStarting = true;
				// The play intent is reused for binding, so the connection callback can refresh
				// the UI for the new track.
				bindService(intent, playbackConnection, Service.BIND_AUTO_CREATE);
			}
			else
			{
				updateNowPlayingUi();
			}
		}
	}

	/**
	 * statusText is updated even when no title view exists yet, so the text survives recreation
	 * through the bundle.
	 */
	private void setTrackTitle(String newTitle)
	{
		statusText = newTitle;
		if(trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(newTitle);
		}
	}

	/**
	 * Returns a localized string for the specified ringtone type.
	 *
	 * @param ringtoneType
	 *         One of the RingtoneManager.TYPE_* constants for ringtone, notification or alarm
	 *
	 * @return Localized string for the ringtone type
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int stringId;
		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringId);
	}

	/**
	 * Event name used when the user chooses a list item or the play button
	 *
	 * @return Event name for analytics.
	 */
	private static String getEventName()
	{
		// Always "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Row clicks go straight to playTrack, which also handles an unbound service.
	 */
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored.
		if(position < 0)
		{
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Asks the playlist manager to expand the playlist from the track resources.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent("com.fenvanix.texasusa.Radio110963.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio110963_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio110963/radio_playlist_481928_504518_110963";
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// This static handoff must happen before startService, because the manager reads the
		// current playlist when it handles the intent.
		Radio110963_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio110963_track_files);
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio110963_track_titles);
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio110963_track_descriptions);
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio110963_track_types);
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110963_playlist.json");
		// With this flag the manager saves the result itself, which is why the PLAYLIST_EXPANDED
		// handler does not call savePlaylist.
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stops on PLAYLIST_EXPANDED or on an ERROR carrying ERROR_EXPANDING.
		startRefreshAnimation();
	}

	/**
	 * Attaches or updates the adapter for the current playlist, restores the saved scroll
	 * position, and then uses up any pending autoplay request if the service is bound.
	 */
	private void refreshPlaylistAdapter()
	{
		if(recyclerView == null)
		{
			return;
		}
		if(recyclerView.getAdapter() == null)
		{
			// The adapter is created once. Later calls only swap its playlist.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio110963));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null)
		{
			// This reads the position written by savePlaybackState. It defaults to the top of the
			// list when nothing was saved.
			int scrollToPosition = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(scrollToPosition);
			}
		}

		// Returning here leaves autoPlayTrack and autoPlayPending set, so the service connection
		// can still start playback once it is bound.
		if(playlist == null || audioService == null)
		{
			return;
		}

		// A specific track was requested
		if(autoPlayTrack >= 0)
		{
			// A requested track starts only when the service is stopped, or paused on a different
			// playlist. Something already playing is not interrupted. The request is used up
			// either way.
			boolean playlistChanged = !playlist.matches(audioService.getPlaylist());

			// Start it if the service is stopped, or paused on another playlist
			if(audioService.isStopped() || (audioService.isPaused() && playlistChanged))
			{
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else if(autoPlayPending)
		{
			boolean playlistChanged = !playlist.matches(audioService.getPlaylist());

			// Start the first track if the service is stopped, or paused on another playlist
			if(audioService.isStopped() || (audioService.isPaused() && playlistChanged))
			{
				playTrack(0);
			}
		}
		else
		{
			return;
		}
		// Both autoplay branches reach this line, so a pending first-track start is consumed
		// whether or not playback actually began.
		autoPlayPending = false;
	}

	/**
	 * Download-related entries (groups 11, 12, 13 and 19) appear only for downloadable items that
	 * are not live streams. The same condition is checked again in the handlers for 11 and 12.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		// Menu group ids match the cases in onContextItemSelected (6 info, 1 ringtone, 2
		// notification, 3 alarm, 4 share). The item id carries the track index.
		if(playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if(audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices with telephony, matching the check in
			// setAsRingtone.
			if(ringtoneEnabled && isPhoneAvailable())
			{
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationEnabled)
			{
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled)
			{
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareContextEnabled)
			{
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
			if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
			{
				menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
				menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
				menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Loads the content ad into the same container that onCreate uses.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(Radio110963.this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * The result is handled before super is called, so the base class always sees every request
	 * code as well.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			// 50 is the request code used by requestWriteSettingsPermission. If write access is
			// now granted, the stored ringtone request is retried, and that retry can still ask
			// for the storage permission.
			case 50: // Returned from the write settings screen
				// canWriteSettings is checked again because the user may return from the settings
				// screen without granting access. In that case the stored request is dropped.
				if(canWriteSettings())
				{
					if(pendingPermissionType != -1 && pendingPermissionAction != -1)
					{
						setRingtoneWithPermission(pendingPermissionType, pendingPermissionAction);
					}
				}
				else
				{
					pendingPermissionType = -1;
					pendingPermissionAction = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the player buttons. Play, pause and stop need a bound service and otherwise do
	 * nothing. Previous and next fall back to moving this list's selection.
	 */
	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			int id = view.getId();
			if(id == R.id.play)
			{
				if(audioService != null)
				{
					// Start audio service with intent set to the active track
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					// Play resumes at the playlist's current index, or at track 0 when there is no
					// playlist.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", trackIndex);
					// Unlike playTrack, the play button passes the player type as an intent extra
					// too.
					intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				return;
			}
			if(id == R.id.pause)
			{
				if(audioService != null)
				{
					final Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				return;
			}
			if(id == R.id.stop)
			{
				if(audioService != null)
				{
					final Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				return;
			}
			if(id == R.id.prev)
			{
				// When another playlist is playing, previous and next only move this list's
				// selection without starting playback.
				if(isPlayingThisPlaylist())
				{
					// audioService is known to be non-null here, because isPlayingThisPlaylist
					// returns true only when it is set.
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				else
				{
					// Skip to previous track without playing
					if(playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							// notifyDataSetChanged rebinds every row, so the highlight follows the
							// new current index.
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				return;
			}
			if(id == R.id.next)
			{
				if(isPlayingThisPlaylist())
				{
					final Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				else
				{
					// Skip to next track without playing
					if(playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				return;
			}

			if(id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between the two modes. Anything other than SEQUENTIAL, including
				// a value taken from the service, switches to SEQUENTIAL.
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				return;
			}

			if(id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no playlist,
				// OFF is assumed, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode
						: Playlist.RepeatMode.OFF;
				switch(repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * The item id carries the track index and the group id selects the action. The groups match
	 * those added in onCreateItemContextMenu and by the adapter.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		// An item id of -1 carries no track index, so super handles it.
		if(index == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch(item.getGroupId())
		{
			case 6: // Track info
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null)
					{
						audioItem.type.isLiveStream();
						gettingTrackInfoItem = audioItem;
						// Showing dialog 3 starts the actual lookup in onPrepareDialog, which
						// reads gettingTrackInfoItem.
						showDialog(3);
					}
				}
				break;
			case 1: // Ringtone
				if(ringtoneEnabled)
				{
					// Write-settings access is checked first. Only once it is granted does
					// setRingtoneWithPermission go on to the storage permission.
					if(canWriteSettings())
					{
						setRingtoneWithPermission(1, index);
					}
					else
					{
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case 2: // Notification sound
				if(notificationEnabled)
				{
					if(canWriteSettings())
					{
						setRingtoneWithPermission(2, index);
					}
					else
					{
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case 3: // Alarm sound
				if(alarmEnabled)
				{
					if(canWriteSettings())
					{
						setRingtoneWithPermission(3, index);
					}
					else
					{
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			case 4: // Share
				if(shareContextEnabled)
				{
					Intent intent = null;
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null)
						{
							String nowPlayingText = buildNowPlayingText(audioItem);
							// When the built text is empty, it is replaced with the listening_to
							// text for the application's name.
							if(nowPlayingText.length() == 0)
							{
								// With nothing to describe, the share text names the application.
								nowPlayingText = getString(R.string.listening_to,
										AppUtils.getAppName(this, appAccentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
					if(intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			case 11: // Download and play
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code. Extras are not part of
						// PendingIntent matching, and with flags 0 a reused code for the same
						// intent would return an earlier PendingIntent carrying its old extras.
						int requestCode = RequestCodes.next();
						// The playlist id and the manager prefix travel with the play intent,
						// along with a PendingIntent that reloads the playlist file.
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.fenvanix.texasusa.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
						if(currentPlaylist != null)
						{
							playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_MANAGER_PREFIX",
								Radio110963_PlaylistManager.getPrefix());
						if(title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.fenvanix.texasusa.extra.TITLE", title);
						}
						Intent loadIntent = Radio110963_PlaylistManager.createLoadIntent(this,
								"Radio110963_playlist.json");
						// The load intent gets a separate request code too, so it never matches
						// the play PendingIntent created below.
						playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						// With flags 0, the PendingIntent for this intent and request code is
						// reused if one already exists, or created otherwise.
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if(playPendingIntent != null)
						{
							// A bound cache service is called directly. Otherwise the same request
							// is sent as an intent, which also starts the service.
							if(audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
							}
							else
							{
								Intent cacheIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
								// When the cache service is not bound, AUTOPLAY true and the
								// PendingIntent make the service start playback once the download
								// completes.
								cacheIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY_INTENT",
										playPendingIntent);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			case 12: // Download
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Queue it, or start the service in case it is not running
						if(audioCacheService != null)
						{
							// A bound cache service queues the download directly. The intent path
							// below also starts the service, with autoplay off.
							audioCacheService.enqueueDownload(audioItem.uri);
							return true;
						}
						Intent cacheIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", false);
						startService(cacheIntent);
						return true;
					}
				}
				break;
			case 13: // Cancel download
				if(playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null)
					{
						// Cancelling needs a bound cache service. Without one, nothing happens and
						// the item still counts as handled.
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			case 14: // Play
				// Intentional fall-through
			case 15: // Play indicator
				// Groups 14 and 15 both start the chosen track the same way a row click does.
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: // Pause
				if(audioService != null && playlist != null)
				{
					// Pause, stop and reset act on playback only when the service plays this
					// playlist and is on this very track.
					boolean isSameItem = playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					if(isSameItem)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			case 17: // Stop
				if(audioService != null && playlist != null)
				{
					boolean isSameItem = playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					if(isSameItem)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			// The stored progress is reset to 0 whenever the cache service is bound. The player
			// position is also reset when this very track is current in the service.
			case 18: // Reset position
				if(audioService != null && playlist != null)
				{
					boolean positionReset = false;
					boolean isSameItem = playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					if(isSameItem)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();

						if(audioCacheService != null)
						{
							// The cache keys progress by the track's uri.
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
						}
						positionReset = true;
					}
					else if(audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(index), 0);
						positionReset = true;
					}

					if(positionReset)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // Delete
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null)
					{
						if(audioCacheService != null)
						{
							// Deletes through the bound service, or through a DELETE intent that
							// also starts the service.
							audioCacheService.deleteCachedFile(audioItem.uri);
							return true;
						}
						Intent cacheIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
						startService(cacheIntent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every listed group returns true, even when its guards stopped the action.
		return true;
	}

	/**
	 * Sets up the views, restores the dialog and refresh state, reads the launch extras, and
	 * either builds the playlist from resources or asks the manager to load it. Service binding
	 * waits for onStart.
	 */
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		// Must be set before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio110963_activity_title);

		// The controls layout is inflated before the button lookups below, so that findViewById
		// can reach the play, pause and stop buttons.
		ViewStub playerStub = (ViewStub)findViewById(R.id.music_controls);
		if(playerStub != null)
		{
			playerStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated view keeps the id given in its own layout instead of taking
			// the stub's id.
			playerStub.setInflatedId(View.NO_ID);
			View inflated = playerStub.inflate();
			if(inflated == null)
			{
				playerStub.setVisibility(View.GONE);
			}
		}
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if(stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if(stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means no accent color was chosen yet, so the default from AppUtils is used.
		if(appAccentColor == -1)
		{
			appAccentColor = AppUtils.getAccentColor(this);
		}

		// Restore the saved state (e.g. if screen rotated)
		boolean trackInfoActive = false;
		if(icicle != null)
		{
			trackInfoActive = icicle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			// The key "LastBad7Html" is the one onSaveInstanceState writes, and the two must stay
			// equal.
			lastHtml = icicle.getString("LastBad7Html");
			// A lookup that was still pending when the state was saved also counts as active track
			// info.
			gettingTrackInfoItem = icicle.getParcelable("GettingTrackInfo");
			if(gettingTrackInfoItem != null)
			{
				trackInfoActive = true;
			}
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			statusText = icicle.getString("StatusText");
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}

		Intent callbackIntent = getIntent();
		boolean fromNotification = false;
		if(callbackIntent != null)
		{
			// The AutoPlayTrack extra is read only on a fresh launch. On recreation, -1 keeps the
			// old launch extra from restarting a track.
			autoPlayTrack = (icicle == null) ? callbackIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = callbackIntent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay is wanted only on a fresh launch. Recreation after rotation (non-null icicle)
		// and launches from the notification do not restart playback.
		autoPlayPending = icicle == null && !fromNotification;

		// While the manager is already loading, its broadcast will supply the playlist later, so
		// the field stays null until PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives.
		if(!Radio110963_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio110963_track_types,
					R.array.Radio110963_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// A cached playlist up to a day old is used unless track info is being shown
				long maxAgeMillis = !showingTrackInfo && !trackInfoActive ? 1 * 24 * 60 * 60 * 1000L : 0L;
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// Not expandable... use the local info
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio110963/radio_playlist_481928_504518_110963";
				Playlist.PlaylistExpander trackExpander = expander.withResources(this, R.array.Radio110963_track_files,
						R.array.Radio110963_track_titles, R.array.Radio110963_track_descriptions,
						R.array.Radio110963_track_types);
				trackExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.ownerClassName = getClass().getName();
				// The playlist is built synchronously here, so no broadcast follows. The refresh
				// below attaches it at once, and autoplay waits for the service connection because
				// audioService is not bound yet.
				playlist = trackExpander.build();

				refreshPlaylistAdapter();
			}
		}
		else
		{
			// Expandability is recomputed only on a fresh launch. After recreation, the values
			// restored from the bundle above are kept.
			if(icicle == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio110963_track_types,
						R.array.Radio110963_track_files);
				needRefreshAction = playlistExpandable;
			}
			// A refresh that is still running keeps its animation across recreation.
			if(Radio110963_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// initialRotation stays -1 when no display is available.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			initialRotation = display.getRotation();
		}

		// -1 selects the toolbar theme's foreground color, until onToolbarSwatchReady supplies an
		// accent.
		applyThemeColor(-1);
	}

	/**
	 * Managed dialogs: id 2 is the track info dialog and id 3 the progress dialog shown while a
	 * lookup runs. Other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch(id)
		{
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(
						trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						// Both dismiss paths clear showingTrackInfo, so onSaveInstanceState stops
						// saving the scroll position and a recreated activity does not reopen the
						// dialog.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling only does work while a lookup runs. Removing the dialog makes
						// the next showDialog(3) go through onCreateDialog and onPrepareDialog
						// again, which starts a new lookup.
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3); // Calls onCreateDialog() next time
						}
					}
				});
				// Returns directly, skipping the shared return below.
				return progressDialog;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The refresh item is kept only when the playlist can be expanded. A refresh requested before
	 * the menu existed starts animating here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if(showShareAction)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if(menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists. Without it, startRefreshAnimation
		// just remembers the request.
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A refresh started before the menu existed begins animating now.
			if(startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The three-argument overload belongs to the base activity.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The lookup task is cancelled so it cannot show a dialog on a destroyed activity, and the
	 * service reference is dropped.
	 */
	@Override
	protected void onDestroy()
	{
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Repeat items count as handled only when a playlist exists. Otherwise they, and the shuffle
	 * items, also reach super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch(item.getItemId())
		{
			// The shuffle cases leave handled false, so super also sees these items.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if(audioService != null)
				{
					final Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				// Stop counts as handled even without a bound service, so super never receives it.
				handled = true;
				break;
			case R.id.share:
				String nowPlayingText = "";
				// The service's text is used while it is active, with the no-track placeholder
				// skipped and any web URL appended. Otherwise the playlist's current item is
				// described.
				if(audioService != null && audioService.isActive())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						nowPlayingText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if(audioItem != null && audioItem.hasLink())
					{
						if(nowPlayingText.length() > 0)
						{
							nowPlayingText += " ";
						}
						nowPlayingText += audioItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if(nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				handled = true;
				break;
			case R.id.goto_current_track:
				// This item only shows a fixed message. It is always handled.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved before expanding. refreshPlaylistAdapter reads
				// "listIndex" back when the expanded playlist arrives.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Writes the first fully visible row under "listIndex", plus the playlist's playback state
	 * name and current index when a playlist exists, to this activity's private preferences.
	 */
	private void savePlaybackState()
	{
		if(layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, in which case the top is stored.
			if(listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if(prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", listIndex);

					if(playlist != null)
					{
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Saves the list position when the activity is paused.
	 */
	@Override
	protected void onPause()
	{
		// Saving here keeps the list position on every pause, which also covers the path to
		// onStop.
		super.onPause();
		savePlaybackState();
		// Cleared here, so it is true only during a configuration change that retains an instance.
		retainingInstance = false;
	}

	/**
	 * For id 2, it fills the info dialog from the stored fields. For id 3, it starts the lookup
	 * suited to the item: stream statistics, asset metadata or a remote lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch(id)
		{
			case 2:
				if(showingTrackInfo && trackInfoView != null)
				{
					TextView textView;

					// Sections without data are hidden along with their heading and divider line.
					// The title always shows, with a placeholder when empty.
					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					// The title view is never hidden. A null or empty title shows the
					// track_has_no_title string.
					if(textView != null)
					{
						textView.setText(trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(
								R.string.track_has_no_title) : trackInfoTitle);
					}

					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if(headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if(lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if(textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if(lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if(textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if(headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if(lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if(textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if(lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if(textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if(headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if(lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if(textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if(lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if(textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if(headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if(lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if(textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if(lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if(textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if(headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if(lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if(textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null)
							{
								// The scroll is posted so that it runs after the new text has been
								// laid out. Scrolling right away would be limited by the old
								// content height.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if(headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if(lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if(textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// The item is copied into a final local, so callbacks keep it even after
				// gettingTrackInfoItem is cleared.
				final AudioItem item = gettingTrackInfoItem;
				if(item != null)
				{
					// For live streams, stream statistics are fetched only when the URI differs
					// from lastHtml. The same URI shows the basic info straight away.
					if(item.type.isLiveStream())
					{
						// Only query the stream if it differs from the last one
						if(isDifferentFromLast(item.uri))
						{
							gettingTrackInfoItem = item;
							// The stream lookup reports to a Radio110963$15 instance built from
							// this activity and the item. The task is stored so that cancelling
							// the dialog can stop it.
							StreamInfoTask info = new StreamInfoTask(new Radio110963$15(this, item));
							trackInfoTask = info;
							info.execute(new String[]{item.uri});
							break;
						}
						// StreamInfo.empty() is the value showTrackInfo compares against by
						// identity to skip the statistics.
						showTrackInfo(item, StreamInfo.empty());
						break;
					}

					gettingTrackInfoItem = item;
					// The asset and remote lookups share this Radio110963$16 callback.
					TrackInfoCallback trackInfoCallback = new Radio110963$16(this, item);

					// Assets are read through a file descriptor relative to the playlist folder.
					// For example, folder "music" with file "a.mp3" gives "music/a.mp3", and an
					// empty or null folder gives "a.mp3".
					if(item.isAsset())
					{
						AssetInfoTask info = new AssetInfoTask(trackInfoCallback);
						trackInfoTask = info;
						try
						{
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							// openFd throws IOException when the asset cannot be opened as a file
							// descriptor. The catch below then clears the lookup state.
							info.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch(IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if(handler != null)
							{
								// After a failure, a Radio110963$17 built from this activity and
								// the item is posted to the main thread.
								handler.post(new Radio110963$17(this, item));
							}
						}
						break;
					}

					// Other tracks are examined from their URI by a remote lookup.
					RemoteInfoTask info = new RemoteInfoTask(trackInfoCallback);
					trackInfoTask = info;
					// Everything that is neither a live stream nor an asset is looked up by its
					// URI.
					info.execute(new String[]{item.uri});
				}
				else if(handler != null)
				{
					// With no item, the progress dialog is removed through a post, after this
					// prepare call has returned.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Callback for the result from requesting permissions.
	 *
	 * @param requestCode
	 *         The request code passed in ActivityCompat.requestPermissions(android.app.Activity, String[], int)
	 * @param permissions
	 *         The requested permissions.
	 * @param grantResults
	 *         The grant results for the corresponding permissions.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 are the ringtone types passed by setRingtoneWithPermission. The
		// track index comes from the value stored before the request.
		switch(requestCode)
		{
			case 1: // Ringtone
				// An interrupted request delivers empty arrays, which is why the length is checked
				// before index 0.
				if(grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// pendingPermissionAction holds the track index stored when the request was
					// made.
					setAsRingtone(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: // Notification sound
				if(grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // Alarm sound
				if(grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after every result, including codes passed on to super. A
		// stale track index is therefore never reused.
		pendingPermissionType = -1;
		pendingPermissionAction = -1;
	}

	/**
	 * Refreshes the ads, then reads the manager's recorded status. For example, a SAVED status
	 * reloads with a maximum age of one day, so a cached copy up to a day old is used.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return, an expanded playlist is expanded again, and a saved one is reloaded if it is
		// over a day old. Other statuses trigger nothing.
		if(playlistExpandable)
		{
			AdManager.refreshAds();
			PlaylistStatus playlistStatus = Radio110963_PlaylistManager.readStatus(this);
			if(playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(1 * 24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that an instance is being retained. onPause clears the mark again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The empty body means the superclass version is never called.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Saves the current state of the activity in case it is destroyed, such as when the device screen rotates.
	 *
	 * @param outState
	 *         Bundle to save state into
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// A running lookup's item is saved so that onCreate treats the track info as active.
		if(gettingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		// The value is written even when null, and onCreate then reads it back as null.
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is taken from the live dialog only while it is showing. Otherwise no
		// value is written and restore falls back to 0.
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// onCreate passes the restored text to setTrackTitle.
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback and cache services and registers the three local receivers. onStop
	 * reverses each step.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// Both flags prevent a second bind while one is pending or active. onStop resets them
		// after unbinding.
		if(!serviceBound && !serviceStarting)
		{
			serviceStarting = true;
			// The START action with player type 3 is used only for binding. The onServiceConnected
			// path then reconciles playlists and autoplay.
			Intent intent = new Intent("com.fenvanix.texasusa.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Service.BIND_AUTO_CREATE);
		}
		if(!cacheBound)
		{
			// BIND_AUTO_CREATE creates the cache service if needed. cacheBound becomes true only
			// when cacheConnection reports the connection.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Service.BIND_AUTO_CREATE);
		}

		if(audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.fenvanix.texasusa.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fenvanix.texasusa.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fenvanix.texasusa.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fenvanix.texasusa.broadcast.ERROR");
			// Local broadcasts are matched against filter categories, so senders must use
			// CATEGORY_DEFAULT or none.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if(setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvanix.texasusa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if(playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.fenvanix.texasusa.Radio110963.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvanix.texasusa.Radio110963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvanix.texasusa.Radio110963.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvanix.texasusa.Radio110963.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvanix.texasusa.Radio110963.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Called at the end so a service that is already bound shows its current state right after
		// a restart.
		updateNowPlayingUi();
	}

	/**
	 * Saves the playlist if needed, cancels the cache sync, unbinds both services, unregisters the
	 * receivers and resets the cached views and animations, so the next onStart starts from a
	 * clean state.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		// The playlist is not saved while the playlist manager reports itself busy.
		if(playlistExpandable && !Radio110963_PlaylistManager.isSaving(this))
		{
			// Only expandable playlists are handed to the manager for saving. A playlist built
			// from resources is rebuilt on every create.
			savePlaylist();
		}
		if(refreshTask != null)
		{
			refreshTask.cancel(true);
			refreshTask = null;
		}
		// Both flags are reset so the next onStart binds again.
		if(serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if(cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// The receivers are set to null so onStart registers fresh ones. Registration and
		// unregistration are paired across onStart and onStop.
		if(audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are cleared so they are looked up again after restart, and so the title is
		// rewritten.
		trackTitleView = null;
		seekBar = null;
		// The blinker stops and the time view is left visible, and the pending once-a-second
		// update is removed from that same view.
		if(progressBlinker != null && currentTimeView != null)
		{
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
			currentTimeView.removeCallbacks(progressUpdater);
		}
		// Also clears startProgressWhenReady, so a recreated menu does not restart the spinner.
		stopRefreshAnimation();
	}

	/**
	 * Called with the colors taken from the toolbar image. The accent always goes to
	 * applyThemeColor, and -1 there falls back to the toolbar theme's color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accentColor)
	{
		// A swatch color of -1 means none, so only the accent is applied.
		if(swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if(controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(accentColor);
	}

	@Override
	protected void setContentView()
	{
		// The layout must contain the recycler, the music_controls stub and contentAdLayout, which
		// onCreate looks up.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Updates the UI with the currently-playing state of the service.
	 */
	private void updateNowPlayingUi()
	{
		// The UI is touched only while the service plays this playlist.
		if(audioService != null && isPlayingThisPlaylist())
		{
			if(audioService.isActive())
			{
				// The title is written only after the cached view was cleared by playTrack or
				// onStop. The rest of the time, NOW_PLAYING_TEXT_CHANGED broadcasts keep it
				// current.
				if(trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getPosition();
				String currentPositionText = currentPosition != -1 ? TimeFormatter.format(
						currentPosition) : "0:00";

				setCurrentTimeText(currentPositionText);

				// This restarts the once-a-second updater, which stops by itself when playback
				// ends.
				if(audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.removeCallbacks(progressUpdater);
					// Removing the callback first keeps repeated calls from starting several
					// parallel update loops.
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}
			// Exactly one of the play and pause buttons ends up visible.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Asks the playlist manager to write out the current playlist.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.fenvanix.texasusa.Radio110963.PlaylistManager.action.SAVE", null, this,
				Radio110963_PlaylistManager.class);
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110963_playlist.json");
		// The playlist is handed over before the service is started.
		Radio110963_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Prefers this playlist's mode, then the service's, then SEQUENTIAL. A playlist whose mode is
	 * null therefore returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		if(shuffleMode == null)
		{
			if(playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if(audioService != null)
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

	/**
	 * A named file, unlike the activity-private file that getPreferences uses for the list
	 * position.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.fenvanix.texasusa.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Returns true if the device has phone capabilities or no telephony service is available.
	 */
	private boolean isPhoneAvailable()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A device without a telephony service counts as available. Only an explicit
		// PHONE_TYPE_NONE rules it out.
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * From Android 6.0 on, Settings.System.canWrite reports whether this application may change
	 * system settings.
	 */
	private boolean canWriteSettings()
	{
		// Before Android 6.0 there is no runtime check for writing system settings.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(
				this) : true;
	}

	/**
	 * Starts the animation of the refresh menu item, or remembers to start it once the item exists.
	 */
	private void startRefreshAnimation()
	{
		boolean needStartProgress;
		// Without a menu item yet, the flag defers the start to onCreateOptionsMenu.
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			needStartProgress = false;
		}
		else
		{
			needStartProgress = true;
		}
		startProgressWhenReady = needStartProgress;
	}

	/**
	 * Stops the animation of the refresh menu item, if one is available.
	 */
	private void stopRefreshAnimation()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clearing the flag keeps a later menu creation from restarting the animation.
		startProgressWhenReady = false;
	}

	/**
	 * Returns whether or not the service's playlist is the playlist shown by this activity.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Brings the cache states of the playlist items in line with the cached files and the player.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Assigned by the cache connection just before execute. doInBackground reads the
		 * activity's playlist and service fields through it from the background thread.
		 */
		Radio110963 activity;

		/**
		 * This runs on a background thread and reads the activity's fields directly. The loops
		 * stop early once the task is cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean refreshUi = false;
			if(playlist != null && activity.audioCacheService != null)
			{
				// Both network flags are read once per run, so a change during the loop is seen
				// only on the next connection.
				boolean isCacheEnabled = NetworkState.isExternalStorageAvailable();
				boolean isRepositoryEnabled = NetworkState.isDownloadAllowed();
				if(activity.audioService != null)
				{
					boolean isPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() stands in for the
					// current item, so the matchesPlaylist test below has no real track to match.
					AudioItem nowPlaying = isPlaylistPlaying ? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int count = activity.playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if(audioItem == null)
						{
							continue;
						}

						String fromUri = audioItem.uri;
						boolean matchesPlaylist = audioItem.isSameAs(nowPlaying);

						if(activity.audioCacheService.hasItem(fromUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
							// Items marked downloaded whose file is gone, or whose cache is
							// disabled, lose the downloaded mark.
							if(cacheItem.downloaded)
							{
								// cacheItem.fileName is passed to isItemDownloaded, which resolves
								// it through getItemPath before checking that the file exists.
								boolean fileExists = isCacheEnabled && activity.isItemDownloaded(cacheItem.fileName);
								if(!fileExists)
								{
									activity.audioCacheService.setItemDownloaded(fromUri, false);
									refreshUi = true;
								}
							}
							else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean fileExists = isCacheEnabled && activity.isItemDownloaded(cacheItem.fileName);
								if(fileExists)
								{
									activity.audioCacheService.setItemDownloaded(fromUri, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
								refreshUi = true;
							}
							CacheItem.CacheState status = cacheItem.state;
							// Queued items are queued again only when the repository is enabled
							// and the item is a downloadable non-live track.
							if(isRepositoryEnabled && status == CacheItem.CacheState.QUEUED)
							{
								if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
								{
									activity.audioCacheService.enqueueDownload(audioItem.uri);
								}
							}
							else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
									&& (!isPlaylistPlaying || !matchesPlaylist))
							{
								activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
								refreshUi = true;
							}
						}

						// Show the state of the item the player is on
						if(isPlaylistPlaying && matchesPlaylist)
						{
							CacheItem.CacheState cacheState;
							// Example: the service plays this playlist's current item while
							// streaming, so that item gets STREAMING. Paused gives PAUSED, and
							// Stopped leaves the status as it was.
							if(activity.audioService.isPlaying())
							{
								boolean streaming = activity.audioService.isStreaming();
								cacheState = streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							}
							else if(activity.audioService.isPaused())
							{
								cacheState = CacheItem.CacheState.PAUSED;
							}
							else
							{
								// In any other player state the item's status is left as it is.
								continue;
							}
							activity.audioCacheService.setItemStatus(fromUri, cacheState);
							refreshUi = true;
						}
					}
				}
				else
				{
					// Without a playback service, only the downloaded flags are checked against
					// the files. Play statuses are left alone.
					int count = activity.playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if(audioItem == null)
						{
							continue;
						}

						String fromUri = audioItem.uri;
						if(activity.audioCacheService.hasItem(fromUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
							if(cacheItem.downloaded)
							{
								if(isCacheEnabled && activity.isItemDownloaded(cacheItem.fileName))
								{
									continue;
								}
								activity.audioCacheService.setItemDownloaded(fromUri, false);
							}
							else
							{
								if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}
								if(isCacheEnabled && activity.isItemDownloaded(cacheItem.fileName))
								{
									activity.audioCacheService.setItemDownloaded(fromUri, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
							}
							refreshUi = true;
						}
					}
				}
			}
			else if(activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}
			// The Boolean is read by onPostExecute on the main thread to decide whether to rebind
			// the list.
			return new Boolean(refreshUi);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean refreshUi = (Boolean)result;
			// The list is rebound only when something changed and the task was not cancelled.
			if(!isCancelled() && refreshUi && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Applies playback broadcasts to the controls. Every action is ignored unless the service
	 * plays this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Ignore broadcasts about other playlists
			if(!isPlayingThisPlaylist())
			{
				return;
			}
			if("com.fenvanix.texasusa.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.fenvanix.texasusa.extra.STATE");
				intent.getIntExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is null or not the exact name of a
				// PlaybackState constant. Senders must always supply one.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch(playbackState)
				{
					case Preparing:
						if(audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						// While preparing, the pause button shows and the time resets to 0:00,
						// with blinking stopped.
						updatePlayPauseButtons(true);
						if(progressBlinker != null && currentTimeView != null)
						{
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if(seekBar == null)
						{
							// The seek bar is looked up here when not cached, so later position
							// updates can move it too.
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if(progressBlinker != null && currentTimeView != null)
						{
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// Once stopped, the title is cleared unless it already shows the no-track
						// text.
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						// Playing refreshes the title and time through updateNowPlayingUi, and
						// stops any blinking left from a pause.
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						if(progressBlinker != null && currentTimeView != null)
						{
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// The time display blinks while paused
						if(progressBlinker != null)
						{
							progressBlinker.start();
						}
						break;
					default:
						break;
				}

				// Each state change can alter row indicators, so the whole list is rebound.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.fenvanix.texasusa.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					// The SEEK_POSITION extra defaults to 0 when absent, which formats as the
					// start of the track.
					int position = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Example: a null text shows no_track. A non-empty text arriving after a stop,
				// while the title still shows something else, becomes "".
				String nowPlayingText = intent.getStringExtra("com.fenvanix.texasusa.extra.NOW_PLAYING_TEXT");
				// An empty text is shown as the no-track string. A new text that arrives after
				// playback stopped blanks the title, as the Stopped state does.
				if(nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if(audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if("com.fenvanix.texasusa.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do
			}
			else if("com.fenvanix.texasusa.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.fenvanix.texasusa.extra.ERROR_MESSAGE");
				if(message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions. onReceive only tests the
	 * action and changes no state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!"com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.fenvanix.texasusa.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives the playlist manager's broadcasts. LOADED and EXPANDED replace the shown playlist
	 * and hand it to the service, NOT_LOADED starts an expansion, and ERROR may stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Hands the specified playlist to the audio service, keeping the track the service is on selected.
		 */
		private void bindPlaylistToService(Playlist newValue)
		{
			if(audioService != null && newValue != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null)
				{
					Playlist.prepare();
					// The index mapping is skipped when the service already holds this very
					// instance. Only the playback state is copied then.
					if(servicePlaylist != newValue)
					{
						if(!servicePlaylist.matches(newValue))
						{
							// A playlist with different ids leaves the service's own playlist
							// untouched, and setPlaylist is not reached.
							return;
						}
						// The old current index is kept only while it still points at the item the
						// service is playing. Otherwise that item is looked up in the new
						// playlist, first as an item and then by URI. -1 means it was not found.
						int currentIndex = servicePlaylist.getCurrentIndex();
						if(currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
								audioService.getCurrentItem()))
						{
							AudioItem nowPlaying = audioService.getCurrentItem();
							if(nowPlaying == null)
							{
								currentIndex = -1;
							}
							else
							{
								currentIndex = newValue.indexOf(nowPlaying);
								if(currentIndex == -1)
								{
									// The URI lookup finds the track when the new playlist holds
									// an equal item under a different object. -1 from both lookups
									// keeps the new playlist's index.
									currentIndex = newValue.indexOf(nowPlaying.uri);
								}
							}
						}

						// An index that is not found or out of range leaves the new playlist's own
						// current index unchanged.
						if(newValue.isValidIndex(currentIndex))
						{
							newValue.setCurrentIndex(currentIndex);
						}
					}
					// The playback state is copied so the new playlist reports the service's
					// actual state.
					newValue.playbackState = audioService.getPlaybackState();
				}
				// With no service playlist, the new playlist is handed over as is, with no index
				// or state copied.
				audioService.setPlaylist(newValue);
				audioService.playerType = 3;
			}
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.fenvanix.texasusa.Radio110963.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// playNewPlaylist is computed before the playlist field is replaced below, so it
				// compares the service's playlist with the playlist shown before this load. It
				// does not compare it with the newly loaded one.
				boolean playNewPlaylist = audioService != null && (audioService.getPlaylist()
						== null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager passes its result through a static field, just as expandPlaylist and
				// savePlaylist pass playlists to it.
				Playlist newPlaylist = Radio110963_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					// Repeat is reset to OFF on every load. Shuffle keeps the mode read just
					// before the field was replaced.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					bindPlaylistToService(playlist);
					refreshPlaylistAdapter();
					// A loaded playlist is written back here. Expanded playlists are not saved in
					// that branch, because expandPlaylist requests SAVE_AFTER_EXPANDING.
					savePlaylist();
					// playNewPlaylist is true when the service had no playlist or was on the
					// previously shown one. The service then takes the loaded playlist too.
					if(playNewPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();
					if(audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState()
							== AudioService.PlaybackState.Paused)
					{
						// The time display blinks while paused
						if(progressBlinker != null)
						{
							progressBlinker.start();
						}
					}
				}
			}
			else if("com.fenvanix.texasusa.Radio110963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				// No stored playlist, so build it from the track resources
				expandPlaylist();
			}
			else if("com.fenvanix.texasusa.Radio110963.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				// As with PLAYLIST_LOADED, this is evaluated against the previously shown
				// playlist, before the field is replaced.
				boolean playNewPlaylist = audioService != null && (audioService.getPlaylist()
						== null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Radio110963_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					bindPlaylistToService(playlist);
					refreshPlaylistAdapter();
					if(playNewPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops even when the manager supplied no playlist.
				stopRefreshAnimation();
			}
			else if("com.fenvanix.texasusa.Radio110963.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action))
			{
				// Nothing to do here.
			}
			else if("com.fenvanix.texasusa.Radio110963.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR broadcasts that carry a STATUS extra are examined. Others change
				// nothing.
				String playlistStatusName = intent.getStringExtra(
						"com.fenvanix.texasusa.PlaylistManager.extra.STATUS");
				if(playlistStatusName != null)
				{
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
					switch(playlistStatus)
					{
						// Only a failed expansion needs UI work, namely stopping the refresh
						// animation that expandPlaylist started. Load and save failures change
						// nothing here.
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							// No action
							break;
					}
				}
			}
		}
	}
}
