/*
 * Runs a radio playlist screen: it lists tracks in a RecyclerView, drives play, pause and stop
 * through a bound audio service, and keeps per-track download state in step with a bound cache
 * service. onCreate either builds the playlist from resource arrays or asks a playlist manager
 * service to load or expand it, and the manager's answers come back as local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * undoes all of that. When the audio service connects, the activity adopts that service's matching
 * playlist and may start a requested track, while CacheSyncTask checks cached files on a
 * background thread. Context menu groups route each row to track info, sharing, downloads or
 * setting the track as a system sound behind a two-step permission flow.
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
import android.graphics.Color;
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

public class Radio110943 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Bundle keys under which onSaveInstanceState stores the track-info and refresh state and
	 * onCreate reads it back; the string values must stay stable, or restored state comes back as
	 * defaults.
	 */
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";

	/**
	 * Carries refreshInProgress, so a refresh spinner that was showing before recreation is shown
	 * again once the options menu exists.
	 */
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";

	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; preparing
	 * DIALOG_TRACK_INFO_PROGRESS starts the lookup whose result is later shown in
	 * DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;

	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";

	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";

	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";

	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";

	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

	private static final String STATUS_TEXT_KEY = "StatusText";

	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";

	/**
	 * Set by cacheServiceConnection; onStart binds the cache service only while this is false, and
	 * onStop unbinds only while it is true, so binds and unbinds stay paired.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;

	/**
	 * Background pass that reconciles each playlist item's cache record with the files on disk and
	 * with the audio service's current playback, and returns a Boolean saying whether any record
	 * changed. The owner field must be set before execute, as cacheServiceConnection does; onStop
	 * cancels the task.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio110943 owner;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// doInBackground always returns a Boolean, so this cast holds; rows are redrawn only
			// when some cache record actually changed.
			boolean updatePlaylist = ((Boolean) result).booleanValue();

			if (!isCancelled() && updatePlaylist && owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Becomes true whenever a cache status or downloaded flag is rewritten, and then
			// decides whether onPostExecute redraws the whole list.
			boolean updatePlaylist = false;

			// Without a playlist or a connected cache service there is nothing to reconcile, and
			// the task returns false.
			if (owner.playlist != null && owner.cacheService != null)
			{
				boolean playlistActive, mobileAllowed, isCurrent, localFileExists;

				// Read once per pass; it only decides whether QUEUED items are handed to
				// enqueueDownload below.
				mobileAllowed = NetworkState.isDownloadAllowed();

				if (owner.audioService != null)
				{
					// With the audio service present the pass also works out which item is
					// currently playing; the else branch further down only checks files.
					playlistActive = owner.playlist.matches(owner.audioService.getPlaylist());

					// When another playlist is active, each item is compared against
					// AudioItem.empty() rather than against the service's current item.
					AudioItem currentItem = playlistActive ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int numItems = owner.playlist.size();

					// The loop re-checks isCancelled on each item, so cancel(true) from onStop
					// ends the pass between items.
					for (int i = 0; i < numItems && !isCancelled(); i++)
					{

						AudioItem item = owner.playlist.getItem(i);

						if (item == null)
							continue;

						String url = item.uri;

						isCurrent = item.isSameAs(currentItem);

						if (owner.cacheService.hasItem(url))
						{
							CacheItem cacheItem = owner.cacheService.getCacheItem(url);

							// A file counts as present only while the item has a non-empty cache key and
							// the file exists. Otherwise it is treated as missing.
							if (cacheItem.downloaded)
							{
								// Make sure that the file is present.

								if (owner.cacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0)
									localFileExists = (new File(
											owner.cacheService
													.getItemPath(cacheItem.fileName)))
											.exists();
								else
									localFileExists = false;

								// The item was marked for offline use but its file is gone, so the
								// flag is cleared and the row must be redrawn.
								if (!localFileExists)
								{
									owner.cacheService.setItemDownloaded(url,
											false);
									updatePlaylist = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// Recheck the downloaded file.
								if (owner.cacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0)
									localFileExists = (new File(
											owner.cacheService
													.getItemPath(cacheItem.fileName)))
											.exists();
								else
									localFileExists = false;

								// The state claims a download but the flag was never set: an
								// existing file sets the flag, while a missing file drops the
								// state to NONE. Either way the row changes.
								if (localFileExists)
									owner.cacheService.setItemDownloaded(url,
											true);
								else
									owner.cacheService.setItemStatus(url,
											CacheItem.CacheState.NONE);

								updatePlaylist = true;
							}

							// The checks below go by this state read from cacheItem. A queued item
							// is started, and a leftover PLAYING or STREAMING state on an item
							// that is not playing is turned into STOPPED.
							CacheItem.CacheState state = cacheItem.state;

							// Start downloading queued items when mobile data
							// is allowed.

							if (mobileAllowed
									&& state == CacheItem.CacheState.QUEUED)
							{
								// Live streams and items that are not downloadable are never
								// enqueued, even when they are queued; enqueueing does not set
								// updatePlaylist.
								if (item.isDownloadable()
										&& !item.type.isLiveStream())
									owner.cacheService.enqueueDownload(item.uri);

							}

							// We found a stale playing or streaming item.
							// If the playlist is not active, or it's not
							// the current item, mark it stopped.

							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!playlistActive || !isCurrent))
							{
								// Example: this playlist is not the active one, but an item still
								// says PLAYING from an earlier session; it is set to STOPPED so
								// the row no longer shows it as playing.
								owner.cacheService.setItemStatus(url,
										CacheItem.CacheState.STOPPED);
								updatePlaylist = true;
							}

							// A current state will update below.

						}

						// Update state for the current track of the active
						// playlist.

						if (playlistActive && isCurrent)
						{
							// For the current item of the active playlist the cache state follows
							// the service: STREAMING or PLAYING while playing, PAUSED while
							// paused. When the service is stopped neither branch runs and the
							// state is left as it is.
							if (owner.audioService.isPlaying())
							{
								if (owner.audioService.isStreaming())
									owner.cacheService
											.setItemStatus(
													url,
													CacheItem.CacheState.STREAMING);
								else
									owner.cacheService.setItemStatus(url,
											CacheItem.CacheState.PLAYING);
								updatePlaylist = true;
							}
							else if (owner.audioService.isPaused())
							{
								owner.cacheService
										.setItemStatus(
												url,
												CacheItem.CacheState.PAUSED);
								updatePlaylist = true;
							}
						}
					}

				}
				else
				/* The audio service is not active */
				{
					// Without an audio service no item can be current, so only the file-presence
					// checks from the first branch are repeated here.
					int numItems = owner.playlist.size();

					for (int i = 0; i < numItems && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);

						if (item == null)
							continue;

						String url = item.uri;

						if (owner.cacheService.hasItem(url))
						{
							CacheItem cacheItem = owner.cacheService.getCacheItem(url);

							if (cacheItem.downloaded)
							{
								// Items marked for offline access: check
								// whether they exist.

								if (owner.cacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0)
									localFileExists = (new File(
											owner.cacheService
													.getItemPath(cacheItem.fileName)))
											.exists();
								else
									localFileExists = false;

								// A downloaded item whose file still exists needs no change, and
								// continue skips setting updatePlaylist for it.
								if (!localFileExists)
									owner.cacheService.setItemDownloaded(url,
											false);
								else
									continue;
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// Reset the item state if the file has been
								// removed.

								if (owner.cacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0)
									localFileExists = (new File(
											owner.cacheService
													.getItemPath(cacheItem.fileName)))
											.exists();
								else
									localFileExists = false;

								if (localFileExists)
									owner.cacheService.setItemDownloaded(url,
											true);
								else
									owner.cacheService.setItemStatus(url,
											CacheItem.CacheState.NONE);
							}
							else
							{
								// Items with neither the downloaded flag nor the DOWNLOADED state
								// are left alone and cause no redraw.
								continue;
							}

							updatePlaylist = true;
						}

					}
				}
			}

			// Boxed so that the untyped AsyncTask can hand it to onPostExecute, which unboxes it.
			return new Boolean(updatePlaylist);
		}


	}

	/**
	 * Each receiver is registered with localBroadcastManager in onStart only while its field is
	 * null, and is unregistered and nulled in onStop; a null field means it is not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Created anew on each cache service connection, and cancelled and nulled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private CacheServiceHolder trackLoader;

	// Interface to the audio service
	private AudioService audioService;

	// Service binder events
	private int initialRotation = -1;
	/**
	 * serviceBound is true from onServiceConnected until onStop or onServiceDisconnected.
	 * serviceBindRequested covers the gap between bindService and the connection, so onStart does
	 * not bind a second time.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These flags decide which context menu entries onCreateItemContextMenu adds, and
	 * onContextItemSelected checks them again before acting; as set here, only sharing is on.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareButtonVisible = true;
	/**
	 * autoPlayTrack holds the launch intent's "AutoPlayTrack" index, with -1 for none.
	 * autoPlayPending asks for track 0 on a fresh launch that did not come from a notification.
	 * Whichever of onServiceConnected or setupPlaylistView first has both a playlist and the
	 * service uses them up.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause through
	 * autoPlayDefaultReset.
	 */
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * refreshMenuItem exists only while the options menu shows the refresh entry.
	 * refreshInProgress remembers a refresh started before that item existed, so
	 * onCreateOptionsMenu can expand it later.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshInProgress;
	private boolean refreshNeeded;
	/**
	 * Worked out from the track type and file arrays; when true the playlist goes through the
	 * manager service, onStop saves it and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;


	/** Our playlist */
	private Playlist playlist;

	// Progress indicator
	private SeekBar seekBar;
	private TextView timeCurrentView;
	/**
	 * Flipped on each blinker tick, so the time text shows and hides on alternate ticks while
	 * paused.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created during field initialisation, so it posts to the looper of the thread that constructs
	 * the activity; showTrackInfo and the lookup callbacks use it to run dialog work there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Last text passed to setTrackTitle; it is saved in the bundle and compared against the
	 * no_track string when playback stops.
	 */
	private String statusText;
	private TextView trackTitleView;

	// Player control buttons
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// UI parameters
	private int pendingRequestCode = -1;
	/**
	 * pendingRequestCode holds the sound type waiting on a permission (1 ringtone, 2 notification,
	 * 3 alarm) and pendingTrackIndex the row. Both are -1 when nothing waits and are reset after
	 * each grant, refusal or cancel.
	 */
	private int pendingTrackIndex = -1;
	private Toast toast = null;
	/**
	 * Color.WHITE means not resolved yet; onCreate replaces it with the app accent colour.
	 */
	int accentColor = Color.WHITE;
	private int toolbarSwatchColor;

	/**
	 * Light defaults that applyThemeColors overwrites once toolbar colours are known.
	 */
	private int toolbarTextColor = 0xDFFFFFFF;
	private int toolbarTintColor = 0xDFFFFFFF;
	/**
	 * Static, so one helper is shared by every instance of this activity for isParentReachable.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Fields for track info:
	boolean showingTrackInfo;
	/**
	 * State of one track-info request. pendingItem and pendingTask mark a lookup in flight, and
	 * the trackInfo strings feed onPrepareDialog. All of them are saved in the bundle so the
	 * dialog can be rebuilt after recreation.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	String trackInfoTitle;
	String trackInfoDescription;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * isNewTrackUrl compares against this; a live stream whose URL equals it skips the network
	 * lookup and shows empty stream info. It travels in the bundle under KEY_LAST_BAD_7_HTML.
	 */
	volatile String lastFailedUrl;

	/**
	 * This class retrieves the current playlist from the audio service.
	 */
	private ServiceConnection playlistServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName,
									   IBinder iBinder)
		{
			// This is the service binder
			ServiceBinder binder = (ServiceBinder) iBinder;
			// The reference may yield null, so every use below first checks audioService.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Run as soon as the service is known, so controls, time and title match whatever the
			// service is already doing.
			refreshPlaybackUi();

			if (audioService != null && isPlayingThisPlaylist())
			{
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					// A paused session on this playlist resumes blinking the time display, as the
					// Paused broadcast would.
					startProgressBlinker();
				}
			}

			// Adopt the audio service's copy of this playlist if it has one.

			if (playlist != null && audioService != null)
			{
				Playlist audioServicePlaylist = audioService
						.getPlaylist();

				// A service with no playlist receives this one with autoplay off. A service
				// holding a matching playlist has its instance adopted instead, so the activity,
				// the adapter and the service share one object with one current index.
				if (audioServicePlaylist == null
						|| audioServicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(audioServicePlaylist))
				{
					playlist = audioServicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();

					if (adapter != null)
						adapter.setPlaylist(audioServicePlaylist);
				}

				// Example: the service is paused on this very playlist, so canAutoPlay is false
				// and a pending request is dropped instead of replacing the paused track; paused
				// on another playlist it is true.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				// A specific track from the intent wins over the generic first-track request; both
				// requests are cleared either way, so they run at most once.
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}

			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy
			// nulls it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName,
									   IBinder iBinder)
		{
			// This is the service binder
			ServiceBinder binder = (ServiceBinder) iBinder;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			// The cache is selected and this activity's cache file loaded before the sync task
			// starts, so the task sees the loaded records.
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadCache("Radio110943_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Radio110943.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheServiceBound = false;
			// trackLoader is dropped along with the connection.
			trackLoader = null;
		}
	};

	// Blinks the time display while playback is paused
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView
						.setVisibility((Radio110943.this.timeBlinkVisible ? View.VISIBLE
								: View.INVISIBLE));
				// The flag flips after it is applied, so the first tick after a fresh start with
				// false hides the text.
				Radio110943.this.timeBlinkVisible = !Radio110943.this.timeBlinkVisible;
			}
		}
	});

	// Updates the seek bar and time display once a second while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;

			if (seekBar != null)
			{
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

				// The chain posts through the seek bar when there is one and through the time view
				// otherwise; refreshPlaybackUi removes the pending callback before posting a new
				// one.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);

				return;
			}

			int position = audioService.getPosition();

			if (position != -1)
				setTimeText(TimeFormatter.format(position));
			else
				setTimeText("0:00");

			if (audioService.isPlaying())
				timeCurrentView.postDelayed(progressUpdater, 1000);
		}
	};

	/**
	 * Called when a lookup finishes. It clears the pending markers, then on the handler's thread
	 * closes the progress dialog, fills the trackInfo fields from the item and any stream info,
	 * and shows DIALOG_TRACK_INFO.
	 */
	void showTrackInfo(final AudioItem item,
							   final StreamInfo streamInfo)
	{
		pendingTask = null;
		pendingItem = null;

		if (handler == null)
			return;

		handler.post(new Runnable()
		{
			public void run()
			{
				removeDialog(DIALOG_TRACK_INFO_PROGRESS);

				String status = "";

				// A null result, or the shared StreamInfo.empty() instance (compared by identity),
				// leaves only the item title and an empty status, so the status section is hidden.
				if (streamInfo != null && streamInfo != StreamInfo.empty())
				{
					String separator = System.getProperty("line.separator");

					// Example: item title "Station" and song "Tune" give "Station", a blank line,
					// then "Tune"; an empty song title leaves just "Station".
					if (streamInfo.getSongTitle().length() > 0)
						trackInfoTitle = item.title + separator + separator
								+ streamInfo.getSongTitle();
					else
						trackInfoTitle = item.title;

					// Status lines, each ended by the platform line separator: online or offline
					// from a non-zero status, current and unique listeners, peak, maximum and
					// bitrate.
					status = getString(streamInfo.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)
							+ separator
							+ getString(R.string.metadata_current_listeners,
							streamInfo.currentListeners,
							streamInfo.uniqueListeners)
							+ separator
							+ getString(R.string.metadata_peak_listeners,
							streamInfo.peakListeners)
							+ separator
							+ getString(R.string.metadata_max_listeners,
							streamInfo.maxListeners)
							+ separator
							+ getString(R.string.metadata_bitrate,
							streamInfo.bitrate);

				}
				else
				{
					trackInfoTitle = item.title;
				}

				trackInfoShoutcast = status;

				// Artist, album and year are set empty, so onPrepareDialog hides those sections;
				// the description comes from the item and the scroll restarts at the top.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;

				showDialog(DIALOG_TRACK_INFO);

				isNewTrackUrl(item.uri);
			}
		});
	}

	/**
	 * Builds share text. Example: title "Song", artist "A", no album, year "1999" gives "Song (A,
	 * 1999)", followed by a space and the URI when hasLink is true. An item with an empty title
	 * uses its URI, and a null item gives "". The result fills the listening_to string.
	 */
	private String buildListeningText(AudioItem item)
	{
		StringBuilder builder = new StringBuilder(140);
		String title, album, artist, year, referent = "";
		boolean artistSet, albumSet, yearSet;

		if (item != null)
		{
			title = item.title;

			if (title == null || title.length() <= 0)
			{
				if (item.uri != null && item.uri.length() > 0)
				{
					referent = item.uri;
				}
			}
			else
			{
				builder.append(title);
				artist = item.artist;
				album = item.album;
				year = item.year;

				artistSet = (artist != null && artist.length() > 0);
				albumSet = (album != null && album.length() > 0);
				yearSet = (year != null && year.length() > 0);

				if (artistSet || albumSet || yearSet)
				{
					builder.append(" (");

					if (artistSet)
					{
						builder.append(artist);

						if (albumSet)
						{
							builder.append(", ").append(album);

							if (yearSet)
								builder.append(", ").append(year);
						}
						else if (yearSet)
							builder.append(", ").append(year);
					}
					else if (albumSet)
					{
						builder.append(album);

						if (yearSet)
							builder.append(", ").append(year);
					}
					else if (yearSet)
						builder.append(year);

					builder.append(")");
				}

				if (item.hasLink())
				{
					if (builder.length() > 0)
						builder.append(" ");

					builder.append(item.uri);
				}

				referent = builder.toString();
			}
		}

		return getString(R.string.listening_to, referent);
	}

	private void requestWriteSettingsPermission(final int requestCode, int itemIndex)
	{
		// Stored before the dialog, so onActivityResult knows what to resume after the system
		// settings screen returns.
		pendingRequestCode = requestCode;
		pendingTrackIndex = itemIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case Dialog.BUTTON_POSITIVE:
					// Opens the system screen that grants this package permission to write
					// settings; request code 50 is what onActivityResult matches.
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.fenvanix.texasusa"));
					startActivityForResult(intent, 50);
					break;
				case Dialog.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}



	/**
	 * Second step of setting a sound: external storage write permission. If it is missing, a
	 * rationale dialog or a direct request uses the sound type code as the request code, and
	 * onRequestPermissionsResult finishes the job. If it is granted, the sound is set at once.
	 */
	private void saveWithPermission(int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case Dialog.BUTTON_POSITIVE:
							// pendingRequestCode was set from requestCode at the top, so this
							// sends the same code.
							ActivityCompat.requestPermissions(Radio110943.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;

						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Codes 1, 2 and 3 match the context menu group ids for ringtone, notification and
			// alarm; any other code sets nothing but still clears the pending state.
			switch (requestCode)
			{
			case 1:
				setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel)
	{
		// One listener serves both buttons, and its switch tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
	}

	/**
	 * Null or empty messages are ignored. One Toast is reused, so a new message replaces the text
	 * on screen instead of queueing another toast.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(Radio110943.this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int color)
	{
		// Color.WHITE means no swatch: the text colour is then taken as the foreground for the
		// toolbar theme's colour, and stays unchanged if the theme attribute cannot be resolved.
		int swatchTextColor = color;
		int resourceId;

		if (swatchTextColor == Color.WHITE) // We have no swatch
		{
			resourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (resourceId != 0)
			{
				swatchTextColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveColor(this, resourceId));
				toolbarTextColor = swatchTextColor;
			}
		}
		else
		{
			toolbarTextColor = swatchTextColor;
		}

		toolbarTintColor = toolbarTextColor;
		resourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (resourceId != 0)
		{
			// The tint is a secondary shade worked out from the toolbar theme colour and the
			// chosen text colour; without the theme attribute it equals the text colour.
			toolbarTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveColor(this, resourceId), toolbarTextColor);
		}

		// Icons are recoloured with SRC_IN, so only their shape is kept and they take the toolbar
		// text colour; missing views are skipped.
		ImageView imageButton = (ImageView) this.findViewById(R.id.play);
		if (imageButton != null)
		{
			imageButton.setColorFilter(toolbarTextColor,
					PorterDuff.Mode.SRC_IN);
		}

		imageButton = (ImageView) this.findViewById(R.id.pause);
		if (imageButton != null)
		{
			imageButton.setColorFilter(toolbarTextColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(toolbarTextColor);

		textView = (TextView) this.findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(toolbarTextColor);

		imageButton = (ImageView) this.findViewById(R.id.stop);
		if (imageButton != null)
		{
			imageButton.setColorFilter(toolbarTextColor,
					PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order: storage mounted, playlist present, index valid, not a live stream, and
	 * telephony present for ringtones. Each failure shows a long toast. When all pass,
	 * SetRingtoneService receives the item, playlist folder and sound type.
	 */
	private void setTrackAsSound(int itemIndex, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

				if (item != null)
				{

					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent svc = new Intent(this, SetRingtoneService.class);
					svc.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_ITEM", item);
					svc.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					svc.putExtra("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_TYPE", type);
					this.startService(svc);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			// Looked up only once and cached until onStop nulls the cached views.
			timeCurrentView = (TextView) this.findViewById(R.id.time_current);
		}

		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	private void setTrackTitle(String trackTitle)
	{
		// Stored even when the view is missing, so the text is still saved in the bundle.
		this.statusText = trackTitle;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) this
					.findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}


	private boolean isNewTrackUrl(String url)
	{
		// A null URL never counts as new; any other URL is new unless it equals lastFailedUrl.
		return url != null && !url.equals(lastFailedUrl);
	}

	private void updatePlayControls(boolean playing)
	{
		// Show the pause button only when playing this playlist
		boolean showPause = playing && isPlayingThisPlaylist();

		// Update the play button
		if (playButton == null)
			playButton = (ImageButton) this.findViewById(R.id.play);

		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		// Update the pause button
		if (pauseButton == null)
			pauseButton = (ImageButton) this
					.findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException, and every caller here passes one of the three constants.
	 */
	private String getSoundTypeName(int type)
	{
		String name = "";
		int resId = 0;

		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		name = getString(resId);

		return name;
	}

	/**
	 * Returns an event name distinguishing the current activity type: the
	 * lower-cased activity type followed by "_event".
	 */
	private static String getEventName()
	{
		// Always yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Starts a manager expansion: an expander without resource arrays builds a playlist that
	 * becomes the manager's current one, and the intent passes the resource array ids, the JSON
	 * filename and save-after-expanding. The result arrives as PLAYLIST_EXPANDED, and the refresh
	 * spinner shows until then.
	 */
	private void expandPlaylist()
	{
		Intent svc = new Intent(
				"com.fenvanix.texasusa.Radio110943.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(),
				Radio110943_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio110943/radio_playlist_481928_504518_110943";
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		// Taken before the playlist is replaced, so the expanded playlist keeps the current
		// shuffle mode.
		expander.shuffleMode = this.getDefaultPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();

		Playlist newPlaylist = expander.build();

		// Set the current "global" playlist for the manager service.

		Radio110943_PlaylistManager.setCurrentPlaylist(newPlaylist);

		svc.putExtra(
				"com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio110943_track_files);
		svc.putExtra(
				"com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio110943_track_titles);
		svc.putExtra(
				"com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio110943_track_descriptions);
		svc.putExtra(
				"com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio110943_track_types);
		svc.putExtra(
				"com.fenvanix.texasusa.PlaylistManager.extra.FILENAME",
				"Radio110943_playlist.json");
		svc.putExtra(
				"com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(svc);

		showRefreshAction();
	}

	private void setupPlaylistView()
	{
		if (recyclerView == null)
			return;

		// The adapter is created once; later calls only hand it the new playlist, so the
		// RecyclerView keeps the same adapter.
		if (recyclerView.getAdapter() == null)
			recyclerView
					.setAdapter(new PlaylistAdapter(this, this, this,
							playlist,
							R.layout.audio_list_row_radio110943));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// getPreferences is this activity's own preferences file, separate from the shared player
		// preferences; "listIndex" is written by savePlaybackState and defaults to row 0.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);

		if (settings != null)
		{
			int listIndex = settings.getInt("listIndex",
					0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);

		}

		// Start a requested or first-time playback unless the audio service
		// is already busy with this playlist.

		if (playlist == null || audioService == null)
			return;

		boolean playlistMatch;

		if (autoPlayTrack >= 0)
		{
			playlistMatch = playlist.matches(audioService
					.getPlaylist());

			// Playback starts only when the service is stopped, or is paused on another
			// playlist. Either way the request is consumed, so a later call does not repeat it.
			if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch))
				playTrack(autoPlayTrack);

			autoPlayTrack = -1;
			autoPlayPending = false;
		}
		else if (autoPlayPending)
		{
			playlistMatch = playlist.matches(audioService
					.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch))
				playTrack(0);

			autoPlayPending = false;
		}
	}

	private SharedPreferences getPlayerPreferences()
	{
		return this.getSharedPreferences("com.fenvanix.texasusa.AudioActivity",
				MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getDefaultPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		// Falls back in order: the current playlist's mode, then the service's mode, then
		// SEQUENTIAL.
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row (row 0 when none is), plus the playlist's playback state
	 * name and current index. commit writes synchronously before onPause returns.
	 */
	private void savePlaybackState()
	{

		if (layoutManager == null)
			return;

		int index = layoutManager.findFirstCompletelyVisibleItemPosition();

		if (index == RecyclerView.NO_POSITION)
			index = 0;

		SharedPreferences settings = getPreferences(MODE_PRIVATE);

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putInt("listIndex", index);

				if (playlist != null)
				{
					editor.putString("playerState",
							playlist.playbackState.name());
					editor.putInt("currentTrack",
							playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		
		// Before Android M, API 23, writing system settings needs no runtime grant; from M on it
		// depends on Settings.System.canWrite.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		
		return canWrite;
	}
	
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE disables the
        // ringtone option.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Expands the refresh action when the item exists. When it does not, refreshInProgress is set
	 * so onCreateOptionsMenu calls this again once the menu is built.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

		refreshInProgress = (refreshMenuItem == null);
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		refreshInProgress = false;
	}

	private void startProgressBlinker()
	{
		if (progressBlinker != null)
			progressBlinker.start();
	}

	private void stopProgressBlinker()
	{
		// Only stops when the time view is known, then forces it visible, so a pause that ends
		// mid-blink does not leave the time hidden.
		if (progressBlinker != null && timeCurrentView != null)
		{
			progressBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Does nothing unless the service holds this playlist. While active it shows the position and,
	 * when playing, restarts the one-second updater; when inactive it shows "0:00". The controls
	 * then follow isPlaying.
	 */
	private void refreshPlaybackUi()
	{
		if (audioService != null && this.isPlayingThisPlaylist())
		{
			if (audioService.isActive())
			{
				// The title is set only when the title view has not been looked up yet, as after
				// playTrack or onStop cleared it; later changes come from
				// NOW_PLAYING_TEXT_CHANGED.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				// We start the progress indicator when play continues
				int position = audioService.getPosition();

				if (position != -1)
					setTimeText(TimeFormatter.format(position));
				else
					setTimeText("0:00");

				if (audioService.isPlaying() && timeCurrentView != null)
				{
					// Removing the pending updater before posting keeps a single update chain
					// instead of adding one per call.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			// Update the play controls
			updatePlayControls(audioService.isPlaying());
		}
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the track
	 * the service is currently on.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioServicePlaylist = audioService
					.getPlaylist();

			if (audioServicePlaylist != null)
			{
				Playlist.prepare();

				if (audioServicePlaylist != newPlaylist)
				{
					if (!audioServicePlaylist.matches(newPlaylist))
						return;

					// Example: the service playlist sits at index 4 and that item equals the
					// service's current item, so 4 is carried over. Otherwise the current item is
					// looked up in the new playlist by item, then by URI; -1 or an invalid index
					// leaves the new playlist's index unchanged.
					int index = audioServicePlaylist.getCurrentIndex();

					if (index == -1
							|| !AudioItem.areSame(
									audioServicePlaylist.getItem(index),
									audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();

						if (item != null)
						{
							index = newPlaylist.indexOf(item);

							if (index == -1)
								index = newPlaylist.indexOf(item.uri);
						}
						else
							index = -1;
					}

					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// Copies the service's playback state, so the new playlist reports playing or
				// paused the way the service does.
				newPlaylist.playbackState = audioService
						.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) this
				.findViewById(R.id.contentAdLayout));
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
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();

		// Play hands the service this playlist before starting it at the current index, or at 0
		// when there is no playlist, so the service plays this station and not a previous one.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX",
						(playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE",
						3);
				this.startService(intent);

				String name = getEventName();

				name = getActivityTitleForAnalytics();

			}

			return;
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				this.startService(intent);
			}

			return;
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				this.startService(intent);
			}

			return;
		}
		else if (id == R.id.prev)
		{
			// When the service is playing this playlist it moves the track itself; otherwise only
			// the local cursor moves and the rows are redrawn.
			if (isPlayingThisPlaylist())
			{
				// If we're playing this playlist, notify the audio service
				Intent intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				this.startService(intent);
			}
			else
			{
				if (playlist != null)
				{

					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}

			return;
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				// If we're playing this playlist, notify the audio service
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				this.startService(intent);
			}
			else
			{
				if (playlist != null)
				{

					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}

			return;
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE, starting from the mode
			// getDefaultPlaylistMode reports, and confirms with a toast.
			Playlist.ShuffleMode shuffleMode = this.getDefaultPlaylistMode();

			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			else
				this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));

			return;
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it
			// starts from OFF.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch (repeatMode)
			{
			case OFF:
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				this.setRepeatMode(
						Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			}

			return;
		}
	}

	/**
	 * Each entry uses the group id as its action code and the item id as the row index, which
	 * onContextItemSelected decodes. Track info needs a non-null item, the ringtone also needs
	 * telephony, and the four download entries need a downloadable item that is not a live stream.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
	{
		if (playlist != null && playlist.isValidIndex(itemIndex))
		{
			AudioItem playlistItem = playlist.getItem(itemIndex);

			if (playlistItem != null)
			{
				menu.setHeaderTitle(playlistItem.title);
				menu.add(6, itemIndex, 0,
						R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneMenuEnabled && hasTelephony())
				menu.add(1, itemIndex, 0,
						R.string.audio_context_menu_ringtone);

			if (notificationMenuEnabled)
				menu.add(2, itemIndex, 0,
						R.string.audio_context_menu_notification_sound);

			if (alarmMenuEnabled)
				menu.add(3, itemIndex, 0,
						R.string.audio_context_menu_alarm_sound);

			if (shareMenuEnabled)
				menu.add(4, itemIndex, 0,
						R.string.audio_context_menu_share);

			if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
			{
				menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
				menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
				menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemIndex = item.getItemId();

		// Items with id -1 come from elsewhere and go to the base class.
		if (itemIndex == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();

		switch (groupId)
		{
		// Setting a sound takes two grants in order: the write-settings screen when
		// canWriteSettings is false, then the storage permission inside saveWithPermission.
		case 1: // Ringtone
			if (ringtoneMenuEnabled)
			{
				if (canWriteSettings())
					saveWithPermission(groupId, itemIndex);
				else
					requestWriteSettingsPermission(groupId, itemIndex);
			}

			return true;

		case 2: // Notification sound
			if (notificationMenuEnabled)
			{
				if (canWriteSettings())
					saveWithPermission(groupId, itemIndex);
				else
					requestWriteSettingsPermission(groupId, itemIndex);
			}

			return true;

		case 3: // Alarm
			if (alarmMenuEnabled)
			{
				if (canWriteSettings())
					saveWithPermission(groupId, itemIndex);
				else
					requestWriteSettingsPermission(groupId, itemIndex);
			}

			return true;

		case 6: /* Track info */
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemIndex);

				if (audioItem != null)
				{
					audioItem.type.isLiveStream();

					// Get and display the current track
					pendingItem = audioItem;
					showDialog(DIALOG_TRACK_INFO_PROGRESS);
				}
			}

			return true;
		}

		case 4: // Share
			if (shareMenuEnabled)
			{
				int errorId;
				Intent shareIntent = null;

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemIndex);

					if (audioItem != null)
					{
						String text = buildListeningText(audioItem);

						// An empty share text falls back to "listening to" followed by the app
						// name.
						if (text.length() == 0)
							text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent
								.putExtra(Intent.EXTRA_TEXT, text);
					}
					else
					{
						errorId = R.string.error_could_not_get_selected_item;
						Toast.makeText(this, errorId, Toast.LENGTH_LONG)
								.show();
					}
				}
				else
				{
					errorId = R.string.error_no_playlist;
					Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null)
					this.startActivity(shareIntent);
			}
			
			return true;

		// Pause, stop and reset act only when the service's playlist matches and the chosen row is
		// the current track, so a command on another row is ignored.
		case 16: /* Pause */
			if (audioService != null && playlist != null)
			{
				// If the audio service player matches my player, send the
				// command
				boolean serviceMatches = playlist
						.matches(audioService
								.getPlaylist())
						&& playlist
								.isCurrentIndex(itemIndex);

				if (serviceMatches)
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					// Send the command to the service
					Intent intent = new Intent(
							audioService.getPauseAction(), null,
							Radio110943.this, audioService
									.getClass());
					this.startService(intent);

				}
			}

			return true;

		case 17: /* Stop */
			if (audioService != null && playlist != null)
			{
				// If the audio service player matches my player, send the
				// command
				boolean serviceMatches = playlist
						.matches(audioService
								.getPlaylist())
						&& playlist
								.isCurrentIndex(itemIndex);

				if (serviceMatches)
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					// Send the command to the service
					Intent intent = new Intent(
							audioService.getStopAction(), null,
							Radio110943.this, audioService
									.getClass());
					this.startService(intent);
				}
			}

			return true;

		case 18: /* Reset */
			if (audioService != null && playlist != null)
			{
				boolean updated = false;

				// If the audio service player matches my player, reset the
				// track there too
				boolean serviceMatches = playlist
						.matches(audioService
								.getPlaylist())
						&& playlist
								.isCurrentIndex(itemIndex);

				if (serviceMatches)
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					// For the current track the service position is reset as well as the cached
					// progress; any other row only has its cached progress set to 0.
					audioService.resetPosition();

					if (cacheService != null)
						cacheService.setItemProgress(playlist.getUri(itemIndex), 0);

					updated = true;
				}
				else if (cacheService != null)
				{
					cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
					updated = true;
				}

				if (updated)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();

				}
			}

			return true;

		case 14: /* Play */
		// Groups 14 and 15 both play the chosen row.
		case 15:
			playTrack(itemIndex);
			return true;

		// Download then play: the cache service fires serviceIntent when the download completes,
		// which plays this row with the playlist id, manager prefix, title and a nested intent
		// that reloads the saved playlist JSON. Each PendingIntent gets its own
		// RequestCodes.next() code.
		case 11: // Queue cache
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemIndex);

				if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.type.isLiveStream())
				{
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;

					Intent playIntent = new Intent(
							"com.fenvanix.texasusa.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra(
							"com.fenvanix.texasusa.extra.TRACK_INDEX",
							itemIndex);
					playIntent.putExtra(
							"com.fenvanix.texasusa.extra.PLAYER_TYPE",
							3);

					if (currentPlaylist != null)
						playIntent.putExtra(
								"com.fenvanix.texasusa.extra.PLAYLIST_ID",
								currentPlaylist.id);

					playIntent.putExtra(
							"com.fenvanix.texasusa.extra.PLAYLIST_MANAGER_PREFIX",
							Radio110943_PlaylistManager.getActionPrefix());

					if (title != null && !title.isEmpty())
						playIntent.putExtra(
								"com.fenvanix.texasusa.extra.TITLE",
								title);

					Intent loadIntent = Radio110943_PlaylistManager
							.createLoadIntent(this, "Radio110943_playlist.json");
					playIntent.putExtra(
							"com.fenvanix.texasusa.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

					PendingIntent serviceIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

					if (serviceIntent == null)
					{
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG)
								.show();
						return true;
					}

					// A bound cache service is called directly; otherwise a DOWNLOAD intent with
					// autoplay extras starts the service.
					if (this.cacheService != null)
					{
						cacheService.download(audioItem.uri, false, true, serviceIntent);
					}
					else
					{
						Intent intent = new Intent(
								"com.fenvanix.texasusa.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(),
								AudioCacheService.class);

						intent.putExtra(
								"com.fenvanix.texasusa.extra.FROM_URI",
								audioItem.uri);
						intent.putExtra(
								"com.fenvanix.texasusa.extra.AUTOPLAY",
								true);
						intent.putExtra(
								"com.fenvanix.texasusa.extra.AUTOPLAY_INTENT",
								serviceIntent);
						startService(intent);
					}

					String name = getEventName();
					name = getActivityTitleForAnalytics();
				}
			}

			return true;

		case 12: // Queue item for cache download

			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemIndex);

				// Queues the download without playing; live streams are excluded here as in the
				// menu.
				if (audioItem != null && audioItem.isDownloadable())
				{
					if (audioItem != null
							&& !audioItem.type.isLiveStream())
					{
						Intent intent;

						if (cacheService != null)
							cacheService.enqueueDownload(audioItem.uri);
						else
						{
							intent = new Intent(
									"com.fenvanix.texasusa.AudioCache.action.DOWNLOAD",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra(
									"com.fenvanix.texasusa.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra(
									"com.fenvanix.texasusa.extra.AUTOPLAY",
									false);
							this.startService(intent);
						}

					}
				}
			}

			return true;

		case 13: // Cancel download
			// Cancelling needs the bound cache service and does nothing without it, unlike
			// download and delete, which fall back to an intent.
			if (playlist != null && cacheService != null)
			{
				AudioItem audioItem = playlist.getItem(itemIndex);

				if (audioItem != null)
					cacheService.cancelDownload(audioItem.uri);
			}
			return true;

		case 19: // Delete from cache
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemIndex);

				if (audioItem != null)
				{
					Intent intent;

					if (cacheService != null)
						cacheService.deleteCachedFile(audioItem.uri);
					else
					{
						intent = new Intent(
								"com.fenvanix.texasusa.AudioCache.action.DELETE",
								null, this.getApplicationContext(),
								AudioCacheService.class);

						intent.putExtra(
								"com.fenvanix.texasusa.extra.FROM_URI",
								audioItem.uri);
						this.startService(intent);
					}
				}
			}

			return true;

		}


		return super.onContextItemSelected(item);
	}

	@Override
	public void onItemClick(int itemIndex)
	{
		// Negative indices are ignored.
		if (itemIndex < 0)
			return;

		this.playTrack(itemIndex);
		String name = getEventName();
		name = getActivityTitleForAnalytics();
	}

	private void playTrack(int itemIndex)
	{
		AudioItem trackItem;

		// The current index is set before the item is read, so even without a service the row the
		// user picked becomes current.
		if (playlist != null)
			playlist.setCurrentIndex(itemIndex);

		// Assumes recyclerView was set in onCreate; the item comes from the adapter, and nothing
		// plays without it or without the service.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if (adapter != null)
			trackItem = (AudioItem) adapter.getItem(itemIndex);
		else
			trackItem = null;

		if (trackItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", itemIndex);
			this.startService(intent);

			// Clearing the cached title view makes refreshPlaybackUi set the title again from the
			// service's now-playing text.
			trackTitleView = null;

			// If the service is not bound yet, the same play intent is used to bind it;
			// onServiceConnected then refreshes the UI.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				this.bindService(intent, playlistServiceConnection,
						Context.BIND_AUTO_CREATE);
			}
			else
				refreshPlaybackUi();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this
				.getString(R.string.Radio110943_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Radio110943_activity_title);

		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// Passing -1, which is View.NO_ID, makes inflate keep the id given in the
			// radio_controls layout instead of assigning a new one.
			stub.setInflatedId(-1);
			View layout = stub.inflate();

			if (layout == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);

		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// Create the layout manager and set up parameters
		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == Color.WHITE)
			accentColor = AppUtils.getAccentColor(this);

		boolean tempShowing = false;

		String status = "";

		if (savedInstanceState != null)
		{
			// On recreation the track-info state, refresh flags and title text come back from the
			// bundle. tempShowing is true when the dialog was open or a lookup was pending.
			showingTrackInfo = savedInstanceState
					.getBoolean(KEY_SHOWING_TRACK_INFO);

			tempShowing = showingTrackInfo;

			lastFailedUrl = savedInstanceState
					.getString(KEY_LAST_BAD_7_HTML);

			pendingItem = (AudioItem) savedInstanceState
					.getParcelable(KEY_GETTING_TRACK_INFO);

			if (pendingItem != null)
				tempShowing = true;

			trackInfoTitle = savedInstanceState
					.getString(TRACK_INFO_TITLE_KEY);

			trackInfoAlbum = savedInstanceState
					.getString(TRACK_INFO_ALBUM_KEY);

			trackInfoArtist = savedInstanceState
					.getString(TRACK_INFO_ARTIST_KEY);

			trackInfoYear = savedInstanceState
					.getString(TRACK_INFO_YEAR_KEY);

			trackInfoShoutcast = savedInstanceState
					.getString(TRACK_INFO_SHOUTCAST_KEY);

			trackInfoDescription = savedInstanceState
					.getString(TRACK_INFO_DESCRIPTION_KEY);

			trackInfoScrollY = savedInstanceState.getInt(
					TRACK_INFO_SCROLL_Y_KEY, 0);

			status = savedInstanceState.getString(STATUS_TEXT_KEY);

			if (status != null)
				setTrackTitle(status);

			refreshInProgress = savedInstanceState
					.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);

			refreshNeeded = savedInstanceState
					.getBoolean(KEY_NEED_REFRESH_ACTION);

			playlistExpandable = savedInstanceState
					.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		boolean fromNotification = false;

		Intent intent = this.getIntent();

		// Launch extras are read only on a fresh start, so recreation does not replay an auto play
		// request.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra(
					"AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra(
					"fromNotification", false);

		}

		// A fresh launch not opened from the notification asks for the first track once the
		// service and playlist are ready.
		if (savedInstanceState == null && !fromNotification)
			autoPlayPending = true;

		// Join the playlist manager if it is already loading or expanding
		if (Radio110943_PlaylistManager
				.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				// Save the playlist expandability status from the
				// resource arrays.
				playlistExpandable = Playlist
						.isExpandable(
								this,
								R.array.Radio110943_track_types,
								R.array.Radio110943_track_files);

				refreshNeeded = playlistExpandable;
			}

			if (Radio110943_PlaylistManager
					.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		else
		{
			// Figure out whether the playlist is expandable
			playlistExpandable = Playlist
					.isExpandable(
							this,
							R.array.Radio110943_track_types,
							R.array.Radio110943_track_files);

			if (playlistExpandable)
			{
				refreshNeeded = true;

				// The saved JSON may be up to 86400000 ms, that is 24 hours, old. With track info
				// showing or pending the maximum age is 0.
				long maxLoadAge = (showingTrackInfo || tempShowing) ? 0
						: 86400000L;
				loadPlaylist(maxLoadAge);

				// We'll get results via broadcasts
			}
			else
			{
				// The playlist is not expandable; build it from the
				// resources.

				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
						this);

				builder.path = "Radio110943/radio_playlist_481928_504518_110943";

				builder = builder.withResources(this,
						R.array.Radio110943_track_files,
						R.array.Radio110943_track_titles,
						R.array.Radio110943_track_descriptions,
						R.array.Radio110943_track_types);

				builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				builder.shuffleMode = this.getDefaultPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = this.getClass().getName();

				playlist = builder.build();

				setupPlaylistView();
			}
		}

		// Volume keys then control the music stream on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) this
				.findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null)
			initialRotation = display.getRotation();

		// White means no swatch yet, so colours come from the toolbar theme until
		// onToolbarSwatchReady passes real ones.
		applyThemeColors(Color.WHITE);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Save the instance state
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null)
		{
			savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO,
					pendingItem);
		}

		savedInstanceState.putString(KEY_LAST_BAD_7_HTML, lastFailedUrl);

		savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO,
				showingTrackInfo);

		// The scroll offset is written only while the dialog is showing with its view; otherwise
		// the key is absent and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY,
						trackInfoScrollY);
			}
		}

		savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY,
				trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY,
				trackInfoDescription);

		savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY,
				refreshInProgress);

		savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION,
				refreshNeeded);

		savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE,
				playlistExpandable);

		savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Managed dialogs are created once per id and reused by showDialog until removeDialog. Closing
	 * the info dialog with OK or back clears showingTrackInfo, so it is not rebuilt after
	 * recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{

		switch (id)
		{
			// Dialog to display the results of a successful track_info call
			case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,
													int which)
								{
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();


			// Dialog to show a progress bar while getting track information
		case DIALOG_TRACK_INFO_PROGRESS:
		{
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(this.getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			// Cancelling the progress dialog stops a running lookup and removes the dialog, so the
			// next request builds a fresh one.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{

				public void onCancel(DialogInterface dialog)
				{
					if (pendingTask != null)
					{
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
			});

			return dialog;
		}
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Runs on every showDialog. For the info dialog each section, with heading, separator and
	 * text, is shown only when its string is non-empty; the title falls back to
	 * track_has_no_title.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		TextView view;

		switch (id)
		{
		// Set the track_info values
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null)
			{
				view = (TextView) trackInfoView
						.findViewById(R.id.title_text);

				if (view != null)
					view.setText((trackInfoTitle == null || trackInfoTitle
							.length() <= 0) ? this
							.getString(R.string.track_has_no_title)
							: trackInfoTitle);

				boolean visible;
				View separator, prompt;

				// Clear and reset the artist
				prompt = trackInfoView
						.findViewById(R.id.artist_heading);

				separator = trackInfoView.findViewById(R.id.artist_line);

				view = (TextView) trackInfoView
						.findViewById(R.id.artist_text);

				visible = (trackInfoArtist != null && trackInfoArtist.length() > 0);

				if (visible)
				{
					if (prompt != null)
								prompt.setVisibility(View.VISIBLE);

					if (separator != null)
								separator.setVisibility(View.VISIBLE);

					if (view != null)
					{
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (prompt != null)
								prompt.setVisibility(View.GONE);

					if (separator != null)
								separator
										.setVisibility(View.GONE);

					if (view != null)
								view.setVisibility(View.GONE);
				}

				// Clear and reset the album
				prompt = trackInfoView
						.findViewById(R.id.album_heading);
				separator = trackInfoView.findViewById(R.id.album_line);

				view = (TextView) trackInfoView
						.findViewById(R.id.album_text);

				visible = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);

				if (visible)
				{
					if (prompt != null)
								prompt.setVisibility(View.VISIBLE);

					if (separator != null)
								separator.setVisibility(View.VISIBLE);

					if (view != null)
					{
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (prompt != null)
								prompt.setVisibility(View.GONE);

					if (separator != null)
								separator
										.setVisibility(View.GONE);

					if (view != null)
								view.setVisibility(View.GONE);
				}

				// Clear and reset the year
				prompt = trackInfoView
						.findViewById(R.id.year_heading);
				separator = trackInfoView.findViewById(R.id.year_line);

				view = (TextView) trackInfoView
						.findViewById(R.id.year_text);

				visible = (trackInfoYear != null && trackInfoYear.length() > 0);

				if (visible)
				{
					if (prompt != null)
								prompt.setVisibility(View.VISIBLE);

					if (separator != null)
								separator.setVisibility(View.VISIBLE);

					if (view != null)
					{
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (prompt != null)
								prompt.setVisibility(View.GONE);

					if (separator != null)
								separator
										.setVisibility(View.GONE);

					if (view != null)
								view.setVisibility(View.GONE);
				}

				// Clear and reset the shoutcast status
				prompt = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				separator = trackInfoView
						.findViewById(R.id.shoutcast_line);

				view = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);

				visible = (trackInfoShoutcast != null && trackInfoShoutcast
						.length() > 0);

				if (visible)
				{
					if (prompt != null)
								prompt.setVisibility(View.VISIBLE);

					if (separator != null)
								separator.setVisibility(View.VISIBLE);

					if (view != null)
					{
								view.setText(trackInfoShoutcast);
								view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (prompt != null)
								prompt.setVisibility(View.GONE);

					if (separator != null)
								separator
										.setVisibility(View.GONE);

					if (view != null)
								view.setVisibility(View.GONE);
				}

				// Clear and reset the description
				prompt = trackInfoView
						.findViewById(R.id.description_heading);
				separator = trackInfoView
						.findViewById(R.id.description_line);

				view = (TextView) trackInfoView
						.findViewById(R.id.description_text);

				visible = (trackInfoDescription != null && trackInfoDescription
						.length() > 0);

				if (visible)
				{
					if (prompt != null)
								prompt.setVisibility(View.VISIBLE);

					if (separator != null)
								separator.setVisibility(View.VISIBLE);

					if (view != null)
					{
								view.setText(trackInfoDescription);
								view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (prompt != null)
								prompt.setVisibility(View.GONE);

					if (separator != null)
								separator
										.setVisibility(View.GONE);

					if (view != null)
								view.setVisibility(View.GONE);
				}

				// visible and view now refer to the description. The saved scroll offset is
				// applied in a posted runnable so it runs after layout, when scrollTo can take
				// effect.
				if (visible && view != null)
				{
					final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);

					if (scrollView != null)
					{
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

			break;

		case DIALOG_TRACK_INFO_PROGRESS:
			// The stored item picks the lookup: live streams ask the stream server, assets read
			// their file descriptor, and anything else is fetched remotely. Each result comes back
			// through the listener into showTrackInfo.
			final AudioItem item = pendingItem;

			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A live stream URL equal to lastFailedUrl skips the network and shows the
					// dialog with empty stream info at once.
					if (isNewTrackUrl(item.uri))
					{
						pendingItem = item;
						Radio110943$15 listener = new Radio110943$15(
								this, item);

						StreamInfoTask client = new StreamInfoTask(
								listener);
						pendingTask = client;
						client.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, StreamInfo.empty());
					}

					return;
				}
				else
				{
					pendingItem = item;
					Radio110943$16 listener = new Radio110943$16(
							this, item);

					if (item.isAsset())
					{
						AssetInfoTask task;
						task = new AssetInfoTask(listener);
						pendingTask = task;

						try
						{
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;

							// Asset paths get the playlist folder prefixed; for example folder
							// "music" and URI "a.mp3" open "music/a.mp3".
							if (folder != null && !"".equals(folder))
								path = folder + "/" + path;

							task.execute(getAssets().openFd(path));
						}
						catch (IOException ex)
						{
							// A failed open clears the pending markers before posting, so a later
							// request starts clean.
							ex.printStackTrace();
							pendingTask = null;
							pendingItem = null;

							if (handler != null)
								handler
										.post(new Radio110943$17(
												this, item));

						}
					}
					else
					{
						RemoteInfoTask task;
						task = new RemoteInfoTask(listener);
						pendingTask = task;
						task.execute(item.uri);

					}

					return;
				}

			}

			// If we get here, we didn't get a valid item, so remove the dialog and say so.

			if (handler != null)
			{
				handler.post(new Radio110943$18(this));
			}

			break;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result;

		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is forced into the toolbar with its icon; otherwise it is removed from the menu.
		if (shareButtonVisible)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh entry is kept only when a refresh is possible, and a refresh started before
		// the menu existed is shown as in progress now.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshInProgress)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		result = super.onCreateOptionsMenu(inflater, menu, false);

		return result;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type preference is re-read on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Start and bind to the audio service

		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;

			Intent intent = new Intent(
					"com.fenvanix.texasusa.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
			bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound)
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Register to receive results from the audio service

		if (this.audioServiceReceiver == null)
		{
			// LocalBroadcastManager delivers only broadcasts sent within this process; the
			// category is added to each filter.
			IntentFilter filter = new IntentFilter(
					"com.fenvanix.texasusa.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvanix.texasusa.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvanix.texasusa.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvanix.texasusa.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();

			if (this.audioServiceReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(
						this.audioServiceReceiver, filter);
			}
		}

		// Register to receive results from set ringtone events
		if (this.ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.fenvanix.texasusa.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();

			if (this.ringtoneReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(
						this.ringtoneReceiver, filter);
			}
		}

		// Register to receive results from the playlist manager service
		if (this.playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.fenvanix.texasusa.Radio110943.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.fenvanix.texasusa.Radio110943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvanix.texasusa.Radio110943.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvanix.texasusa.Radio110943.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvanix.texasusa.Radio110943.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver, filter);
			}
		}


		// Show the current playback state

		refreshPlaybackUi();
	}

	@Override
	protected void onDestroy()
	{
		// A running lookup is cancelled so its callback does not touch a destroyed activity.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The list position and playback state are saved on each pause, so setupPlaylistView can
		// restore the scroll position later.
		savePlaybackState();

		autoPlayDefaultReset();
	}

	private void autoPlayDefaultReset()
	{
		this.retainedInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed: an expanded manager status triggers a new
		// expansion, and a saved status reloads the JSON if it is at most a day old.
		if (playlistExpandable)
		{
			AdManager.refreshAds();

			// Check for playlist manager
			PlaylistStatus status = Radio110943_PlaylistManager
					.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				this
						.loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved unless the manager is busy saving or expanding.
		if (playlistExpandable
				&& !Radio110943_PlaylistManager
						.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// Cancel the task that syncs the cache
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind
		if (serviceBound)
		{
			unbindService(playlistServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		// Unregister broadcast receivers

		if (this.audioServiceReceiver != null)
		{
			localBroadcastManager
					.unregisterReceiver(audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null)
		{
			localBroadcastManager
					.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Cached views are dropped and the timers stopped, so nothing updates the screen while it
		// is stopped; onStart and the broadcasts restore them.
		this.trackTitleView = null;
		this.seekBar = null;

		if (this.timeCurrentView != null)
		{
			this.timeCurrentView.removeCallbacks(this.progressUpdater);
		}
		this.stopProgressBlinker();
		this.hideRefreshAction();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		switch (item.getItemId())
		{
		// Refresh saves the list position first, then starts an expansion whose result arrives as
		// PLAYLIST_EXPANDED.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			String name = getEventName();
			name = getActivityTitleForAnalytics();
			result = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			result = true;
			break;

		case R.id.shuffle_mode_off:
			// Shuffle entries leave result false, so the base class also handles them after the
			// mode is set.
			this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			result = false;
			break;

		case R.id.shuffle_mode_on:
			this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			result = false;
			break;

		// Repeat entries are consumed only when a playlist exists; otherwise they go to the base
		// class.
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;

		case R.id.share:
			String text = "";

			// Prefers the service's now-playing text, unless it is the no_track placeholder, plus
			// the current item's link. When the service is inactive the text comes from the
			// playlist's current item.
			if (audioService != null && audioService.isActive())
			{
				String what = audioService.getNowPlayingText();

				if (what != null && what.length() > 0
						&& !what.equals(getString(R.string.no_track)))
				{
					text = getString(R.string.listening_to, what);
				}

				AudioItem current = audioService.getCurrentItem();

				if (current != null && current.hasLink())
				{
					if (text.length() > 0)
						text += " ";

					text += current.uri;
				}

			}
			else
			{
				if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = buildListeningText(playlist.getCurrentItem());
				}
			}

			if (text.length() == 0)
				text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			this.startActivity(shareIntent);
			result = true;
			break;

		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				this.startService(intent);
			}
			result = true;
			break;

		default:
		}

		if (!result)
			return super.onOptionsItemSelected(item);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Asks the manager to load the saved JSON no older than maxAge; the answer is PLAYLIST_LOADED,
	 * or PLAYLIST_NOT_LOADED, which triggers an expansion.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent svc = new Intent(
				"com.fenvanix.texasusa.Radio110943.PlaylistManager.action.LOAD",
				null, this, Radio110943_PlaylistManager.class);

		svc.putExtra(
				"com.fenvanix.texasusa.PlaylistManager.extra.FILENAME",
				"Radio110943_playlist.json");

		svc.putExtra(
				"com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);

		this.startService(svc);
	}

	private void savePlaylist()
	{
		Intent svc = new Intent(
				"com.fenvanix.texasusa.Radio110943.PlaylistManager.action.SAVE",
				null, this, Radio110943_PlaylistManager.class);

		svc.putExtra(
				"com.fenvanix.texasusa.PlaylistManager.extra.FILENAME",
				"Radio110943_playlist.json");

		// Set the global current playlist for the playlist manager
		Radio110943_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(svc);
	}

	/**
	 * Applies the repeat mode to the service and the playlist and stores its name under
	 * REPEAT_MODE in the shared player preferences; a toast appears only with a message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences settings = this.getPlayerPreferences();

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Both the local and the service playlist are updated, since they may be separate objects; the
	 * mode name is kept under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		Playlist audioServicePlaylist = (audioService != null) ? audioService
				.getPlaylist() : null;

		if (audioServicePlaylist != null)
			audioServicePlaylist.shuffleMode = shuffleMode;

		SharedPreferences settings = this.getPlayerPreferences();

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// A swatch of -1 means none, so the controls keep their background; the text colour is
		// applied in any case.
		if (swatchColor != -1)
		{
			toolbarSwatchColor = swatchColor;

			LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);

			if (controls != null)
				controls.setBackgroundColor(toolbarSwatchColor);
		}

		applyThemeColors(textColor);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		// Returning from the write-settings screen: the result code is ignored and
		// canWriteSettings is checked again. If it now passes, the storage step resumes for the
		// stored request; otherwise the request is dropped.
		case 50: // Write settings permission
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					saveWithPermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				// An empty grantResults array, as when the request is interrupted, counts as
				// refused.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// The pending request is cleared after every result, including codes passed to the base
		// class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}


	/**
	 * This class receives results from the set ringtone service.
	 */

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

			if ("com.fenvanix.texasusa.Radio110943.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action))
			{
				// Worked out before playlist is replaced, so it compares the service's playlist
				// against the old playlist; a service without any playlist also counts as active.
				boolean playlistActive = (Radio110943.this.audioService != null && (Radio110943.this.audioService
						.getPlaylist() == null
						|| Radio110943.this.audioService
								.getPlaylist()
								.matches(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the swap, so the loaded playlist takes the old playlist's shuffle
				// mode, while repeat is reset to OFF.
				Playlist.ShuffleMode shuffleMode = Radio110943.this.getDefaultPlaylistMode();
				Playlist newPlaylist = Radio110943_PlaylistManager
						.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					setupPlaylistView();
					// A loaded playlist is saved straight back through the manager.
					savePlaylist();

					if (playlistActive)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					if (Radio110943.this.audioService != null
							&& Radio110943.this.isPlayingThisPlaylist())
					{
						if (Radio110943.this.audioService
								.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							Radio110943.this.startProgressBlinker();
						}
					}
				}
			}
			else if ("com.fenvanix.texasusa.Radio110943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				// No saved copy (or one older than allowed) means the playlist is expanded from
				// the resources.
				Radio110943.this.expandPlaylist();
			}
			else if ("com.fenvanix.texasusa.Radio110943.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				boolean playlistActive = (Radio110943.this.audioService != null && (Radio110943.this.audioService
						.getPlaylist() == null
						|| Radio110943.this.audioService
								.getPlaylist()
								.matches(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio110943.this.getDefaultPlaylistMode();
				Playlist newPlaylist = Radio110943_PlaylistManager
						.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					setupPlaylistView();

					if (playlistActive)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The refresh spinner is hidden even when the manager had no playlist to give.
				Radio110943.this.hideRefreshAction();
			}
			else if ("com.fenvanix.texasusa.Radio110943.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action))
			{
				// nothing to do
			}
			else if ("com.fenvanix.texasusa.Radio110943.PlaylistManager.broadcast.ERROR"
					.equals(action))
			{
				String status = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					// Enum.valueOf throws on a status name that PlaylistStatus does not define.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					// Only an expansion error changes the screen, by hiding the refresh spinner;
					// loading and saving errors are ignored.
					switch (playlistStatus)
					{
					case ERROR_EXPANDING:
						Radio110943.this.hideRefreshAction();

						break;

					case ERROR_LOADING:
						break;

					case ERROR_SAVING:
						break;
					}
				}

			}
		}
	}

	/**
	 * This class handles results from the audio service.
	 */

	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored while the service is playing another playlist, so this screen
			// does not reflect another station's state.
			if (!Radio110943.this.isPlayingThisPlaylist())
			{
				// Ignore audioService events when not playing this playlist
				return;
			}

			if ("com.fenvanix.texasusa.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent
						.getStringExtra("com.fenvanix.texasusa.extra.STATE");
				int playerType = intent.getIntExtra(
						"com.fenvanix.texasusa.extra.PLAYER_TYPE", 0);
				// A STATE extra naming no PlaybackState constant makes valueOf throw.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

				switch (playbackState)
				{
				// Preparing already shows Pause and resets progress to 0 before sound starts.
				case Preparing:
					if (Radio110943.this.audioService != null)
						Radio110943.this.setTrackTitle(Radio110943.this.audioService
								.getNowPlayingText());

					updatePlayControls(true);
					stopProgressBlinker();

					if (seekBar != null)
						seekBar.setProgress(0);

					setTimeText("0:00");
					break;

				case Playing:
					Radio110943.this.refreshPlaybackUi();
					updatePlayControls(true);
					stopProgressBlinker();
					break;

				case Paused:
					updatePlayControls(false);
					startProgressBlinker();
					break;

				// Stopped resets progress and controls and clears the title, unless it already
				// shows the no_track text.
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar) Radio110943.this
								.findViewById(R.id.seekbar);

					if (seekBar != null)
						seekBar.setProgress(0);

					setTimeText("0:00");
					updatePlayControls(false);
					stopProgressBlinker();

					if (Radio110943.this.statusText != null
							&& !Radio110943.this.statusText
									.equals(getString(R.string.no_track)))
						Radio110943.this.setTrackTitle("");

					break;
				}


				// Every state change redraws all rows, since each row reflects playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.fenvanix.texasusa.broadcast.POSITION_CHANGED".equals(action))
			{
				// Update the cursor in the seek bar
				if (seekBar != null)
				{
					// The seek bar moves only when it was found; the time text is updated in both
					// branches.
					int seekPosition = intent.getIntExtra(
							"com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra(
							"com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}

			}
			else if ("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action))
			{
				String text = intent
						.getStringExtra("com.fenvanix.texasusa.extra.NOW_PLAYING_TEXT");

				// Don't overwrite the status text with nothing; keep a
				// stopped player's status cleared
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& Radio110943.this.statusText != null
						&& !Radio110943.this.statusText
								.equals(getString(R.string.no_track)))
					text = "";

				Radio110943.this.setTrackTitle(text);
			}
			else if ("com.fenvanix.texasusa.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.fenvanix.texasusa.broadcast.ERROR".equals(action))
			{
				// A service error message replaces the title text; a missing message leaves the
				// title unchanged.
				String message = intent
						.getStringExtra("com.fenvanix.texasusa.extra.ERROR_MESSAGE");

				if (message != null)
				{
					Radio110943.this.setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * This class receives broadcasts from the cache service.
	 */

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
}
