/*
 * Shows a playlist of radio streams in a RecyclerView with a play, pause and stop strip, and
 * drives playback through a bound AudioService while a bound AudioCacheService tracks downloads.
 * onCreate either builds the playlist at once from resource arrays or asks
 * Radio110930_PlaylistManager to load or expand it; the answer comes back as a local broadcast to
 * PlaylistManagerReceiver, which installs the playlist and calls setupList. Taps and menu actions
 * go to playTrack or onClick, which hand the shared playlist to the service through start intents,
 * and AudioServiceReceiver mirrors the service's state back into the controls. The autoPlayTrack
 * and autoPlayPending flags are consumed by whichever of onServiceConnected and setupList first
 * runs with both a playlist and a service. onStart binds both services and registers three
 * receivers, and onStop saves the playlist, unbinds and unregisters them in reverse.
 */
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
 * List of radio streams with playback controls.
 */
public class Radio110930 extends AndromoActivity implements
		android.view.View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable asks it
	 * whether a parent screen can be reached.
	 */
	private static AndromoActivity.NavigationHelper navHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Background color of the control strip, set by onToolbarSwatchReady only when a swatch other
	 * than -1 arrives.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved, restored in onCreate and compared against the no_track string by
	 * AudioServiceReceiver.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; it is null before the
	 * first connection, so every use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * True between the cache service connecting and onStop unbinding it.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * A new task is created on each cache connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog, captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog after recreation.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are filled by fillTrackInfo, rendered by onPrepareDialog and carried
	 * through instance state so a reopened dialog shows the same text; fillTrackInfo sets the
	 * artist, album and year strings to empty, which hides those sections.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched; non-null means the progress dialog is up or must be
	 * reopened, so it is saved as a parcelable and cleared on success, cancel and asset failure.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch task, kept so the progress dialog's cancel and onDestroy can stop it.
	 */
	TrackInfoTask infoTask;
	/**
	 * A live-stream URI equal to this value skips the metadata fetch in onPrepareDialog and shows
	 * empty stream info instead; it is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the resource arrays describe a playlist that needs the playlist manager; it picks
	 * loading over building in onCreate and gates the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * True on a fresh launch not opened from a notification; asks for track 0 to start once both
	 * playlist and service exist.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item exists only after onCreateOptionsMenu; refreshProgressVisible records
	 * a progress request made before then so the menu can replay it, and needRefreshAction decides
	 * whether the item is kept at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshProgressVisible;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheServiceHolder cacheConnectionState;
	private SeekBar seekBar;
	private TextView trackTitleView, timeCurrentView;
	private ImageButton playButton, pauseButton, stopButton;
	/**
	 * -1 means not yet resolved; onCreate replaces it with the app accent color, which the share
	 * fallback passes to AppUtils.getAppName.
	 */
	int themeColor = -1;
	/**
	 * Ringtone request type (1 ringtone, 2 notification, 3 alarm) and track index kept across the
	 * permission dialogs and the system settings screen; -1 means nothing pending.
	 */
	private int pendingPermRequest = -1;
	private int pendingPermAction = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for the control icons and text; applyToolbarColor overwrites it once a theme or swatch
	 * color is known.
	 */
	private int toolbarColorValue = -536870913;
	private int toolbarTextColor = -536870913;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so its posts run on that thread; task callbacks
	 * use it to show and remove dialogs there.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh start; -1
	 * means no explicit track.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Ids for the managed dialog API; onCreateDialog builds and onPrepareDialog fills the dialog
	 * for each id.
	 */
	private final int TRACK_INFO_DIALOG = 2;
	private final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Runs when the audio service binds: adopts or hands over the playlist so the list and the
	 * service share one object, then performs any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder wraps a reference to the service; get() may still yield null, which is
			// why the later steps test audioService again.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Refreshes title, time and buttons first so the strip reflects playback that was
			// already running before this activity bound.
			updateStatusUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// If the service already holds a matching non-empty playlist, the activity switches to
			// that object so both see the same current index and state; if the service holds none
			// or an empty one, the activity's list is handed over; a non-matching non-empty
			// service list is left in place.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.matches(serviceList)) {
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// Auto-play is allowed only when the service is stopped, or paused on some other
				// playlist, so it never interrupts playback or a paused session of this list.
				// Example: service paused on a different station list gives true; service playing
				// anything gives false.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				// An explicit track wins, and the return keeps the track-0 auto-play from also
				// running; both flags are cleared whether or not playback started, so each request
				// gets one chance.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	// Properties for cache manager
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder rawBinder) {
			// The cache is selected by its shared file name and then loaded from this screen's own
			// file, in that order, before the sync task reads cache entries for the playlist.
			audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadCache("Radio110930_cache.dat");
			// AsyncTask instances run once, so each connection builds a new task; its activity
			// field must be set before execute because doInBackground reads everything through it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio110930.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheConnectionState = null;
		}
	};

	/** Toggles the visibility of the elapsed time while paused */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// blinkVisible holds the visibility to apply on this tick, and flipping it afterwards
			// makes successive ticks alternate visible and invisible.
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/** Refreshes the playback position once a second while playing */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Two near-identical paths: with a seek bar the loop reposts on the seek bar,
			// otherwise on the time view. A position of -1 means none is known and shows 0:00;
			// reposting only while isPlaying lets the loop end on its own once playback pauses or
			// stops.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Radio110930.this.progressUpdater, 1000L);
					}
					return;
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(Radio110930.this.progressUpdater, 1000L);
				}
			}
		}
	};

	/** Get a description for an item */
	private String describeItem(AudioItem item) {
		// Builds "title (album, artist, info)" using only the non-empty parts, appends the item's
		// URI when it has a link, and falls back to the bare URI when there is no title. Example:
		// title "Song", empty album, artist "Band", info "128k", no link gives "Song (Band,
		// 128k)". The result always comes from the listening_to format string.
		String desc = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String shoutcast = item.info;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
				if (hasAlbum || hasArtist || hasShoutcast) {
					desc = title + " (";
					if (hasAlbum) {
						desc += album;
						if (hasArtist) {
							desc += ", " + artist;
						}
						if (hasShoutcast) {
							desc += ", " + shoutcast;
						}
					} else if (hasArtist) {
						desc += artist;
						if (hasShoutcast) {
							desc += ", " + shoutcast;
						}
					} else if (hasShoutcast) {
						desc += shoutcast;
					}
					desc += ")";
				} else {
					desc = title;
				}
				if (item.hasLink()) {
					if (desc.length() > 0) {
						desc += " ";
					}
					desc += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					desc = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, desc);
	}

	/** Request permission to write to external storage */
	private void requestRingtonePermission(int type, int trackNum) {
		// The type doubles as the permission request code, so onRequestPermissionsResult switches
		// on the same 1, 2 and 3; the pending values let that callback find the track again.
		pendingPermRequest = type;
		pendingPermAction = trackNum;
		if (ContextCompat.checkSelfPermission(
				this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, a confirm dialog explains first;
			// OK requests the permission with the stored code, while Cancel, any other button or
			// dismissing the dialog drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat
									.requestPermissions(
											Radio110930.this,
											new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermRequest);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermRequest = -1;
							pendingPermAction = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermRequest = -1;
						pendingPermAction = -1;
						return;
					}
				};
				showConfirmDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
			// The pending values stay set here so the permission result can use pendingPermAction.
			return;
		}
		// Permission already held: sets the sound at once and clears the pending request.
		switch (type) {
		case 1:
			setRingtone(trackNum, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtone(trackNum, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtone(trackNum, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingPermRequest = -1;
		pendingPermAction = -1;
	}

	/** Ask the playlist manager to load the saved playlist */
	private void loadPlaylist(long maxAgeMillis) {
		// Asks the playlist manager service to load the saved JSON playlist, passing the maximum
		// accepted age; onCreate passes 0 while a dialog is being restored and 86400000 ms (24 ×
		// 60 × 60 × 1000, one day) otherwise. The answer arrives as a PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent("com.fenvanix.texasusa.Radio110930.PlaylistManager.action.LOAD", null,
				this, Radio110930_PlaylistManager.class);
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110930_playlist.json");
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/** Show the track info dialog for the given item */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// Clears the fetch state first so saved state no longer records a pending fetch; the
		// dialog work is posted because this is reached from a task callback.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/** Set playlist mode */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String info) {
		// Updates the activity's list and the service's list, which may be the same object, then
		// stores the mode name under PLAYLIST_MODE; a null or empty info string skips the toast,
		// which is how the options menu changes the mode silently.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist serviceList;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		} else {
			serviceList = null;
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (info != null && info.length() > 0) {
			showToast(info);
		}
	}

	/** Set repeat mode */
	private void setRepeatMode(Playlist.RepeatMode mode, String info) {
		// Repeat mode goes to the service through its setter, to the local list directly, and is
		// stored under REPEAT_MODE; the toast follows the same empty-string rule as
		// setPlaylistMode.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (info != null && info.length() > 0) {
			showToast(info);
		}
	}

	/** Fill the track info fields from an item and its stream metadata */
	private void fillTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcast;
		// Stream metadata is used for anything other than null or the object StreamInfo.empty()
		// returns. Example: item title "Station" and song title "Tune" give "Station", two line
		// separators, then "Tune"; an empty song title leaves just "Station".
		if (info != null && info != StreamInfo.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + separator + separator + info.getSongTitle() : item.title;
			// Five lines of stream status: online when status is non-zero, current and unique
			// listeners, peak, maximum and bitrate, each through a formatted string resource.
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument;
		// dismissing without a button goes to the cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
				.show();
	}

	/** Show play or pause button depending on the playback state */
	private void updateControls(boolean playing) {
		// Play and pause are mutually exclusive; pause appears only when the service is playing
		// this playlist, so playback of another list still shows play here. Views are looked up
		// once and cached until onStop clears them.
		boolean showPause = playing && isPlayingThisPlaylist();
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
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isNewHtml(String url) {
		// A null URL counts as not new.
		return url != null && !url.equals(lastBadHtml);
	}

	/** Align the given playlist with the one the audio service is playing */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service holds a different object that matches the new list, the current track
		// is carried over: the service list's index is used if it still points at the service's
		// current item, otherwise that item is found in the new list by item and then by URI. The
		// playback state is copied and the new list is handed to the service; a service list that
		// does not match causes an early return and is kept.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (serviceList != newPlaylist) {
					if (!serviceList.matches(newPlaylist)) {
						return;
					}
					int position = serviceList.getCurrentIndex();
					if (position == -1
							|| !AudioItem.areSame(serviceList.getItem(position), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							position = newPlaylist.indexOf(item);
							if (position == -1) {
								position = newPlaylist.indexOf(item.uri);
							}
						} else {
							position = -1;
						}
					}
					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast instance is reused across calls, with its text replaced each time.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTimeText(String text) {
		// The time view is looked up lazily and cached.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/** Apply a new toolbar color to the playback control strip and widgets */
	private void applyToolbarColor(int color) {
		// -1 means derive the tint from the toolbar theme's foreground color; if the theme
		// attribute resolves to 0, the previous tint is kept. The tint is applied with SRC_IN to
		// the play, pause and stop icons and as text color to the title and time.
		if (color == -1) {
			int theme = ThemeUtils.getThemeResId(this,
					R.attr.toolbar_theme);
			if (theme != 0) {
				int appColor = ThemeUtils.resolveColor(this, theme);
				toolbarColorValue = ThemeUtils.getForegroundColor(appColor);
			}
		} else {
			toolbarColorValue = color;
		}
		toolbarTextColor = toolbarColorValue;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			int appColor = ThemeUtils.resolveColor(this, theme);
			toolbarTextColor = ThemeUtils.getSecondaryColor(appColor,
					toolbarColorValue);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarColorValue);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarColorValue);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRingtone(int trackNum, int type) {
		// Checks run in order: external storage mounted, playlist present, valid index, not a live
		// stream, and telephony for the ringtone type; each failure shows a long toast and only
		// full success starts SetRingtoneService with the item, the playlist folder and the type.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackNum)) {
					item = playlist.getItem(trackNum);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						// getRingtoneTypeName throws for any type other than the three
						// RingtoneManager constants, so callers must pass one of those.
						String typeName = getRingtoneTypeName(type);
						String message = getString(R.string.unable_to_set_live_stream,
								typeName);
						Toast.makeText(this, message,
								android.widget.Toast.LENGTH_LONG).show();
					} else if (!hasTelephony()
							&& type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								android.widget.Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.fenvanix.texasusa.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra(
								"com.fenvanix.texasusa.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							android.widget.Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						android.widget.Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getRingtoneTypeName(type);
			String description = getString(
					R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, description, android.widget.Toast.LENGTH_LONG)
					.show();
		}
	}

	private void playTrack(int trackNum) {
		if (this.playlist != null) {
			// The current index moves even when no service is bound, so the list highlights the
			// chosen row anyway.
			this.playlist.setCurrentIndex(trackNum);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		// Playback starts only if the adapter has an item at the index and the service is bound;
		// the track index travels as an extra on the play intent.
		AudioItem selectedItem = adapter != null ? adapter.getItem(trackNum) : null;
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", trackNum);
			startService(intent);
			// Clearing the cached title view makes updateStatusUi set the new now-playing text,
			// because it only writes the title when this view is null.
			trackTitleView = null;
			// When the service is not bound the same intent is also used to bind;
			// onServiceConnected then refreshes the strip.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateStatusUi();
		}
	}

	/** Set track title */
	private void setTrackTitle(String title) {
		// statusText is stored even when the view is missing, so saved state and later comparisons
		// still see the latest title.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/** Get name of ringtone type */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId = -1;
		// Maps the three RingtoneManager types to their display names; anything else throws
		// IllegalArgumentException.
		switch (ringtoneType) {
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
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	private static String getEventName() {
		// Always returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private void expandPlaylist() {
		// Builds an unexpanded playlist description, registers it with the manager through its
		// static setter, then starts the EXPAND action with the four resource arrays and
		// SAVE_AFTER_EXPANDING; the result arrives as a PLAYLIST_EXPANDED broadcast. Shuffle keeps
		// the current order while repeat restarts at OFF.
		Intent intent = new Intent(
				"com.fenvanix.texasusa.Radio110930.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Radio110930_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.path = "Radio110930/radio_playlist_481928_504518_110930";
		pe.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		pe.shuffleMode = getPlaylistOrder();
		pe.repeatMode = Playlist.RepeatMode.OFF;
		pe.ownerClassName = this.getClass().getName();
		Radio110930_PlaylistManager.setCurrentPlaylist(pe.build());
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio110930_track_files);
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio110930_track_titles);
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio110930_track_descriptions);
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio110930_track_types);
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME",
				"Radio110930_playlist.json");
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		// Shows refresh progress, or records it until the menu exists.
		updateRefreshMenu();
	}

	private void setupList() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once with this activity as context, item-click and context-menu
		// listener; later calls only swap in the new playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist,
					R.layout.audio_list_row_radio110930));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restores the scroll position that savePlaylistState stored in this activity's own
		// preferences.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Auto-play needs both a playlist and a service; if either is missing the flags stay set
		// for onServiceConnected. && binds tighter than ||, so the condition is stopped, or paused
		// on a different playlist, the same test onServiceConnected uses.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused()
						&& !isSamePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no explicit track and no pending request there is nothing to do, so
				// autoPlayPending is left untouched.
				if (!autoPlayPending) {
					return;
				}
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused()
						&& !isSamePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs() {
		// Named preferences file for the shuffle and repeat modes, separate from getPreferences
		// used for the list position.
		return this.getSharedPreferences("com.fenvanix.texasusa.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/** Get playlist order mode */
	private Playlist.ShuffleMode getPlaylistOrder() {
		// The local playlist's mode is used first, then the service's, and SEQUENTIAL only when
		// neither exists.
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// The first fully visible row is stored; NO_POSITION, as with an empty list, becomes
			// 0. The playback state name and current index are stored too when a playlist exists.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						String stateName = playlist.playbackState.name();
						editor.putString("playerState", stateName);
						int track = playlist.getCurrentIndex();
						editor.putInt("currentTrack", track);
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// Whether two lists count as the same is decided by Playlist.matches.
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// From API 23 changing system sounds needs the user-granted WRITE_SETTINGS permission;
		// earlier versions always allow it.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		// Phone type 0 is TelephonyManager.PHONE_TYPE_NONE; a missing manager counts as having
		// telephony.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	private void updateRefreshMenu() {
		// Expands the refresh item's action view when the menu exists; otherwise sets
		// refreshProgressVisible so onCreateOptionsMenu repeats the call.
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		refreshProgressVisible = pending;
	}

	private void hideRefreshMenu() {
		// Collapses the action view and cancels any request still waiting for the menu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressVisible = false;
	}

	private void updateStatusUi() {
		// Does nothing unless the service plays this playlist. The title is written only when the
		// cached title view is null, which happens on first use, after playTrack and after onStop;
		// the progress loop is removed before reposting so only one is ever queued.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updateControls(audioService.isPlaying());
		}
	}

	private void savePlaylist() {
		// The intent carries just the file name; the playlist itself goes to the manager through
		// setCurrentPlaylist before the service starts.
		Intent intent = new Intent("com.fenvanix.texasusa.Radio110930.PlaylistManager.action.SAVE", null,
				this, Radio110930_PlaylistManager.class);
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110930_playlist.json");
		Radio110930_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/** Called when item is selected */
	@Override
	public final void onItemClick(int index) {
		// Negative indices, such as RecyclerView.NO_POSITION, are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// The group id encodes the action and the item id the track index, which
		// onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
		// share, and 11, 12, 13 and 19 for download and play, download, cancel and delete on
		// downloadable non-live items. The ringtone entry also needs telephony.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem playlistItem = playlist.getItem(index);
			if (playlistItem != null) {
				menu.setHeaderTitle(playlistItem.title);
				menu.add(6, index, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, index, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0,
						R.string.audio_context_menu_share);
			}
			if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
				menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, index, 0, R.string.audio_context_menu_download);
				menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
				menu.add(19, index, 0, R.string.audio_context_menu_delete);
			}
		}
	}

	/** Called when action bar title is needed for Analytics logging */
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio110930_activity_title);
	}

	/** Get activity type to be included in Analytics log events */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** Return an array containing names of parent activities */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/** Return whether there is a parent activity established */
	@Override
	protected boolean isParentReachable() {
		// Asks the shared navigation helper, keyed by the "material" style.
		return Radio110930.navHelper.isReachable(this, "material");
	}

	/** Return whether toolbar (action bar) is enabled or not */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/** Called when the activity receives a result */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the system write-settings screen opened by
		// requestWriteSettingsPermission; if the grant now holds, the flow continues to the
		// storage permission with the stored type and track, otherwise the pending request is
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermRequest != -1 && pendingPermAction != -1) {
					requestRingtonePermission(pendingPermRequest,
							pendingPermAction);
				}
			} else {
				pendingPermRequest = -1;
				pendingPermAction = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** Called when back button is pressed */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/** Called when a UI area is clicked */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		// Play resumes at the playlist's current index, or 0 without a playlist, and sends the
		// player type along with the track index.
		if (view.getId() == R.id.play) {
			if (audioService == null) {
				return;
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			int index = playlist != null ? playlist.getCurrentIndex() : 0;
			intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", index);
			intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
			startService(intent);
			getEventName();
			getActivityTitleForAnalytics();
		} else if (view.getId() == R.id.pause) {
			if (audioService == null) {
				return;
			}
			Intent intent = new Intent(audioService.getPauseAction(), null,
					this, audioService.getClass());
			startService(intent);
		} else if (view.getId() == R.id.stop) {
			if (audioService == null) {
				return;
			}
			Intent intent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
			startService(intent);
		} else if (view.getId() == R.id.prev) {
			// When the service plays this playlist, previous and next go to the service; otherwise
			// only the local cursor moves and the list is redrawn, without starting playback.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						android.widget.Toast.LENGTH_LONG).show();
			}
		} else if (view.getId() == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						android.widget.Toast.LENGTH_LONG).show();
			}
		} else if (view.getId() == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE based on getPlaylistOrder.
			if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (view.getId() == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
			// there is no playlist.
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
		}
	}

	/** Called when context menu item is selected */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// An item id of -1 carries no track index, so the item goes to the superclass.
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info only records the item and opens the progress dialog; onPrepareDialog starts
		// the actual fetch.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(id);
				if (playlistItem != null) {
					playlistItem.type.isLiveStream();
					pendingItem = playlistItem;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
			return true;
		}
		Intent intent = null;
		boolean updateList = false;
		menuGroups: switch (groupId) {
		case 1:
			// When WRITE_SETTINGS is already held the flow goes straight to the storage
			// permission; otherwise the user is first sent to the system settings screen, and
			// onActivityResult resumes it.
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					requestRingtonePermission(1, id);
				} else {
					requestWriteSettingsPermission(1, id);
				}
				return true;
			}
			break;
		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestRingtonePermission(2, id);
				} else {
					requestWriteSettingsPermission(2, id);
				}
				return true;
			}
			break;
		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestRingtonePermission(3, id);
				} else {
					requestWriteSettingsPermission(3, id);
				}
				return true;
			}
			break;
		case 4:
			if (shareAllowed) {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						// Shares a plain-text description of the chosen item, falling back to the
						// app name when the description is empty.
						String desc = describeItem(selectedItem);
						if (desc.length() == 0) {
							String name = AppUtils.getAppName(this,
									themeColor);
							desc = getString(R.string.listening_to, name);
						}
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, desc);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								android.widget.Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							android.widget.Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
					return true;
				}
			}
			break;
		default:
			switch (groupId) {
			case 11:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null
							&& selectedItem.isDownloadable()
							&& !selectedItem.type.isLiveStream()) {
						// Download and play: a PendingIntent that starts the audio service on this
						// track, with the playlist id, the manager prefix and a nested
						// PendingIntent that reloads the playlist, is handed to the cache service
						// to fire after the download. Each PendingIntent takes its own request
						// code from RequestCodes.next.
						int requestCode = RequestCodes.next();
						Playlist playlist = this.playlist;
						String title = selectedItem.title;
						intent = new Intent("com.fenvanix.texasusa.audio.action.PLAY", null,
								this, AudioService.class);
						intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", id);
						intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							intent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_ID",
									playlist.id);
						}
						intent.putExtra(
								"com.fenvanix.texasusa.extra.PLAYLIST_MANAGER_PREFIX",
								Radio110930_PlaylistManager.actionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.fenvanix.texasusa.extra.TITLE", title);
						}
						Intent loadIntent = Radio110930_PlaylistManager
								.createLoadIntent(this, "Radio110930_playlist.json");
						intent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
										this,
										RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this,
								requestCode, intent, 0);
						if (pendingIntent != null) {
							// With the cache service bound the download is requested directly;
							// otherwise a DOWNLOAD intent carries the same autoplay PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(
										selectedItem.uri, false,
										true, pendingIntent);
								// This break leaves only the inner switch and reaches the trailing
								// return true; break menuGroups reaches the final return true, so
								// every handled group returns true whether or not an action ran.
								break;
							}
							intent = new Intent(
									"com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.fenvanix.texasusa.extra.FROM_URI",
									selectedItem.uri);
							intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY",
									true);
							intent.putExtra(
									"com.fenvanix.texasusa.extra.AUTOPLAY_INTENT",
									pendingIntent);
							startService(intent);
							break;
						}
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								android.widget.Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break menuGroups;
			case 12:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null
							&& selectedItem.isDownloadable()
							&& !selectedItem.type.isLiveStream()) {
						// Plain download queues the URI on the bound cache service, or starts it
						// with AUTOPLAY false when unbound.
						if (audioCacheService != null) {
							audioCacheService
									.enqueueDownload(selectedItem.uri);
							return true;
						}
						intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI",
								selectedItem.uri);
						intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break menuGroups;
			case 13:
				// Cancel needs the bound cache service; no intent fallback exists here.
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						audioCacheService
								.cancelDownload(selectedItem.uri);
						return true;
					}
				}
				break menuGroups;
			case 14:
			case 15:
				playTrack(id);
				break;
			case 16:
				// Pause and stop act only when the item is the service's current track in this
				// playlist.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
				break menuGroups;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
					return true;
				}
				break menuGroups;
			case 18:
				// Resetting progress rewinds the service when the item is its current track and
				// zeroes the cached progress when the cache is bound, then redraws the list.
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(id), 0);
						}
						updateList = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(id), 0);
						updateList = true;
					}
					if (updateList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break menuGroups;
			case 19:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						// Delete goes to the bound cache service, or to a DELETE intent when
						// unbound.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(selectedItem.uri);
							return true;
						}
						intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DELETE",
								null, this.getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"com.fenvanix.texasusa.extra.FROM_URI",
								selectedItem.uri);
						startService(intent);
						return true;
					}
				}
				break menuGroups;
			default:
				return super.onContextItemSelected(item);
			}
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		}
		return true;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: the control strip is inflated and its buttons wired before the list, and
		// saved fields are restored before the playlist is requested, since maxAgeMillis depends
		// on the restored dialog flags.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio110930_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated layout keeps the id from its own XML.
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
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
		// Resolved only once; -1 marks it unset.
		if (themeColor == -1) {
			themeColor = AppUtils.getAccentColor(this);
		}
		boolean showingProgressDialog = false;
		// A pending item means the progress dialog was open, which forces a fresh load below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingProgressDialog = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshProgressVisible = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// The auto-play extras apply only on a fresh start, so recreation after rotation does
			// not restart playback.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification",
					false);
		}
		autoPlayPending = savedInstanceState == null && !fromNotification;
		// When the manager is idle, an expandable playlist is loaded through it, otherwise the
		// list is built at once from the resource arrays. When it is busy the activity waits for
		// its broadcast and only restores flags, showing refresh progress while it expands.
		if (!Radio110930_PlaylistManager
				.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio110930_track_types,
					R.array.Radio110930_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis = showingTrackInfo || showingProgressDialog ? 0L
						: 86400000L;
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.path = "Radio110930/radio_playlist_481928_504518_110930";
				Playlist.PlaylistExpander tracks = pe.withResources(this,
						R.array.Radio110930_track_files,
						R.array.Radio110930_track_titles,
						R.array.Radio110930_track_descriptions,
						R.array.Radio110930_track_types);
				tracks.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				tracks.shuffleMode = getPlaylistOrder();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = this.getClass().getName();
				playlist = tracks.build();
				setupList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio110930_track_types,
						R.array.Radio110930_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio110930_PlaylistManager
					.isExpanding(this)) {
				updateRefreshMenu();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 applies the theme's foreground color until a toolbar swatch arrives.
		applyToolbarColor(-1);
	}

	/** Create a dialog */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are built once per id and reused; onPrepareDialog fills them on each
		// show, and removeDialog discards one so the next showDialog builds it again.
		switch (id) {
		case TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Both closing paths clear showingTrackInfo so saved state no
									// longer records an open dialog.
									showingTrackInfo = false;
									return;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
							return;
						}
					}).create();
		case GETTING_TRACK_INFO_DIALOG:
			ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
			gettingTrackInfoDialog
					.setMessage(getString(R.string.getting_track_info));
			gettingTrackInfoDialog.setIndeterminate(true);
			gettingTrackInfoDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling stops the running fetch and discards the dialog; with no
							// task running the dialog just closes.
							if (infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								pendingItem = null;
								removeDialog(GETTING_TRACK_INFO_DIALOG);
							}
							return;
						}
					});
			return gettingTrackInfoDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	/** Called to initialize the contents of the Activity's options menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Set "Share" menu item icon
		if (shareVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needed, and a progress request made before the menu
		// existed is replayed now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressVisible) {
				updateRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/** Load delayed ad */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/** Called when the activity is about to be destroyed */
	@Override
	protected void onDestroy() {
		// Cancels any running fetch and drops the item and service references as the activity goes
		// away.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/** Called when a menu item is selected */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;
		switch (id) {
		// Always shows the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					android.widget.Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved before a refresh rebuilds the list.
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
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
		case R.id.share:
			// Share text comes from the service's now-playing text, unless it is the no_track
			// string, plus the current item's link; without an active service it describes the
			// local current item; the app name is the last fallback.
			String text = "";
			if (audioService != null && audioService.isActive()) {
				String status = audioService.getNowPlayingText();
				if (status != null
						&& status.length() > 0
						&& !status
								.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, status);
				}
				AudioItem audio = audioService.getCurrentItem();
				if (audio != null && audio.hasLink()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audio.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = describeItem(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				String appName = AppUtils.getAppName(this,
						themeColor);
				text = getString(R.string.listening_to, appName);
			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			// The shuffle entries leave handled false, so their return value comes from the
			// superclass.
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		default:
			break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/** Called when the activity is being paused */
	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position on every pause so setupList can restore it.
		savePlaylistState();
		retainingInstance = false;
	}

	/** Prepare existing dialog */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case TRACK_INFO_DIALOG: {
			// Each of the five sections shows its heading, rule and text only when its string is
			// non-empty, and hides all three otherwise.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			TextView textView = (TextView) trackInfoView
					.findViewById(R.id.title_text);
			if (textView != null) {
				String playlistTitle = getString(R.string.track_has_no_title);
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					playlistTitle = trackInfoTitle;
				}
				textView.setText(playlistTitle);
			}
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View rule = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (rule != null) {
					rule.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (rule != null) {
					rule.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.album_heading);
			rule = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (rule != null) {
					rule.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (rule != null) {
					rule.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.year_heading);
			rule = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (rule != null) {
					rule.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (rule != null) {
					rule.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			rule = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (rule != null) {
					rule.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (rule != null) {
					rule.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.description_heading);
			rule = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (rule != null) {
					rule.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					ScrollView scroller = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					if (scroller != null) {
						final ScrollView scrollerFinal = scroller;
						// The scroll is posted so it runs after the dialog has laid out its
						// content.
						scroller.post(new Runnable() {
							@Override
							public void run() {
								scrollerFinal.scrollTo(0, trackInfoScrollY);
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
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		}
			break;
		case GETTING_TRACK_INFO_DIALOG:
			// The fetch starts here, each time the progress dialog is shown. Live streams use
			// StreamInfoTask unless their URI equals lastBadHtml, in which case empty stream info
			// is shown at once; other items use AssetInfoTask for assets and RemoteInfoTask for
			// anything else.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(StreamInfo info) {
								showTrackInfo(item, info);
							}
						};
						StreamInfoTask task = new StreamInfoTask(streamListener);
						infoTask = task;
						task.execute(new String[] { item.uri });
						return;
					} else {
						showTrackInfo(item, StreamInfo.empty());
						return;
					}
				}
				pendingItem = item;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(StreamInfo info) {
						showTrackInfo(item, info);
					}
				};
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					infoTask = task;
					try {
						// Assets are opened relative to the playlist folder when one is set;
						// folder "music" and URI "a.mp3" give "music/a.mp3".
						String assetPath = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							assetPath = folder + "/" + assetPath;
						}
						AssetFileDescriptor fd = this.getAssets().openFd(
								assetPath);
						task.execute(new AssetFileDescriptor[] { fd });
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						// The dialog removal is posted so it runs after the current showDialog
						// call returns.
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(GETTING_TRACK_INFO_DIALOG);
								}
							});
						}
					}
					return;
				} else {
					RemoteInfoTask task = new RemoteInfoTask(listener);
					infoTask = task;
					task.execute(new String[] { item.uri });
					return;
				}
			} else if (handler != null) {
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				});
			}
			return;
		}
	}

	/** Called when initializing the activity menu */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/** Called with permission request results */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The request codes are the ringtone types that requestRingtonePermission passed; on a
		// grant the stored track is used. The pending request is cleared for every result, granted
		// or not.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermAction, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermAction, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermAction, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingPermRequest = -1;
		pendingPermAction = -1;
	}

	/** Called when the activity is restarted after being stopped */
	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists the manager's last status decides: EXPANDED expands again,
		// SAVED reloads with a one-day maximum age, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refreshAds();
			PlaylistStatus status = Radio110930_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/** Restore activity state */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/** Called when the activity will start interacting with the user */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/** Retain the activity for configuration change (orientation, etc.) */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/** Save activity state (usu. called in preparation for configuration change) */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The scroll position is captured only while the dialog is showing; otherwise it is not
		// written and onCreate falls back to 0.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressVisible);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/** Called when the activity starts */
	@Override
	protected void onStart() {
		super.onStart();
		// Refreshes the stored player type each time the activity starts.
		playerMode = PodcastPreferences.getPlayerType(this);
		// serviceBinding stops a second bind while one is in flight; both flags are reset together
		// in onStop.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.fenvanix.texasusa.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered once per start and unregistered in onStop; the null checks
		// keep repeated onStart calls from registering twice.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvanix.texasusa.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvanix.texasusa.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvanix.texasusa.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvanix.texasusa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvanix.texasusa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.fenvanix.texasusa.Radio110930.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvanix.texasusa.Radio110930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvanix.texasusa.Radio110930.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvanix.texasusa.Radio110930.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvanix.texasusa.Radio110930.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// May do nothing until the service connects; onServiceConnected calls it again.
		updateStatusUi();
	}

	/** Called when the activity is being stopped */
	@Override
	protected void onStop() {
		super.onStop();
		// Expandable playlists are saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Radio110930_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are cleared so they are looked up again after restart, and the blinking and
		// progress loop stop with the time left visible.
		trackTitleView = null;
		seekBar = null;
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		hideRefreshMenu();
	}

	/** Called When a color for the toolbar has been determined */
	@Override
	protected void onToolbarSwatchReady(int swatch, int textSwatch) {
		// A swatch of -1 leaves the strip background as it is; the text swatch goes through
		// applyToolbarColor, where -1 selects the theme color.
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textSwatch);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/** Set content view */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void requestWriteSettingsPermission(final int type,
			final int trackNum) {
		// Stores the request, then offers the system MANAGE_WRITE_SETTINGS screen for this
		// package; its result returns to onActivityResult with code 50. Cancel or dismissal drops
		// the request.
		this.pendingPermRequest = type;
		this.pendingPermAction = trackNum;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri
							.parse("package:com.fenvanix.texasusa"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermRequest = -1;
					pendingPermAction = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermRequest = -1;
				pendingPermAction = -1;
				return;
			}
		};
		this.showConfirmDialog(message, listener, cancelListener);
	}

	/** Handle a broadcast intent about completion of attempt to set ringtone */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.fenvanix.texasusa.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/** Handle a broadcast intent about completion of a playlist load request */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// playing is computed before the playlist is replaced, so it compares the service's
			// list with the old local one, and a service with no list also counts.
			String action = intent.getAction();
			boolean playing = false;
			if ("com.fenvanix.texasusa.Radio110930.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
					playing = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read while the old playlist is still installed, so the new one keeps the current
				// shuffle order; repeat restarts at OFF.
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
				Playlist downloadedPlaylist = Radio110930_PlaylistManager
						.getCurrentPlaylist();
				// The manager's current playlist becomes the local one; it is synced with the
				// service, bound to the list, saved, and the paused blink restarts if the service
				// is paused on it.
				if (downloadedPlaylist != null) {
					playlist = downloadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupList();
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateStatusUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
				return;
			}
			if ("com.fenvanix.texasusa.Radio110930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Nothing saved was usable, so the playlist is expanded from the resource arrays.
				expandPlaylist();
				return;
			}
			if ("com.fenvanix.texasusa.Radio110930.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
					playing = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
				Playlist expandedPlaylist = Radio110930_PlaylistManager
						.getCurrentPlaylist();
				// Same installation as a load, but without saving here; the refresh progress is
				// hidden whether or not a playlist arrived.
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupList();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshMenu();
				return;
			}
			if (!"com.fenvanix.texasusa.Radio110930.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.fenvanix.texasusa.Radio110930.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR broadcasts carry a status; ERROR_EXPANDING hides the refresh
				// progress.
				String stateName = intent
						.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS");
				if (stateName != null) {
					switch (PlaylistStatus.valueOf(stateName)) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshMenu();
						return;
					default:
						return;
					}
				}
			}
		}
	}

	/** Handle a broadcast intent about completion of a cache request */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/** Handle a broadcast intent about changing audio service state */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service plays this playlist, so another screen's
			// playback never moves these controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.fenvanix.texasusa.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.fenvanix.texasusa.extra.STATE");
				intent.getIntExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
				// for a null or unknown name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updateControls(true);
					if (blinker != null && timeCurrentView != null) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				// On stop the seek bar and time reset, blinking stops, and the title is blanked
				// unless it already shows the no_track text.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updateControls(false);
					if (blinker != null && timeCurrentView != null) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (statusText != null
							&& !statusText
									.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updateStatusUi();
					updateControls(true);
					if (blinker != null && timeCurrentView != null) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				// Paused stops showing pause and starts the time blinking.
				case Paused:
					updateControls(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
				}
				// Every state change redraws the rows so they show the new state.
				RecyclerView.Adapter displayList = recyclerView
						.getAdapter();
				if (displayList != null) {
					displayList.notifyDataSetChanged();
				}
			} else if ("com.fenvanix.texasusa.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String text = TimeFormatter.format(position);
					setTimeText(text);
				} else {
					int position = intent.getIntExtra(
							"com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
					String text = TimeFormatter.format(position);
					setTimeText(text);
				}
			} else if ("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// Empty text becomes the no_track string; while stopped, fresh text is blanked
				// unless the title already shows no_track.
				String text = intent
						.getStringExtra("com.fenvanix.texasusa.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText
									.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else if (!"com.fenvanix.texasusa.broadcast.TRACK_CHANGED".equals(action)
					&& "com.fenvanix.texasusa.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.fenvanix.texasusa.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/** Brings the cache states of the playlist items up to date */
	final class CacheSyncTask extends AsyncTask {
		Radio110930 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = activity.playlist;
			boolean changed = false;
			if (list != null && activity.audioCacheService != null) {
				boolean duringDownloadsIsAllowed = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					// When the service plays another playlist, AudioItem.empty() stands in for the
					// current item; isCurrentItem only counts together with playingThisPlaylist.
					boolean playingThisPlaylist = activity.playlist
							.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					int listLen = activity.playlist.size();
					changed = false;
					for (int track = 0; track < listLen && !isCancelled(); track++) {
						AudioItem item = activity.playlist.getItem(track);
						if (item != null) {
							String key = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(key)) {
								CacheItem cacheItem = activity.audioCacheService
										.getCacheItem(key);
								if (cacheItem.downloaded) {
									// A cached file counts as present only when the file exists.
									// Otherwise the entry loses its downloaded flag.
									boolean exists = activity.cacheFileExists(cacheItem.fileName);
									if (!exists) {
										activity.audioCacheService
												.setItemDownloaded(key, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = activity.cacheFileExists(cacheItem.fileName);
									if (exists) {
										activity.audioCacheService
												.setItemDownloaded(key, true);
									} else {
										activity.audioCacheService
												.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (duringDownloadsIsAllowed
										&& state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()
											&& !item.type.isLiveStream()) {
										activity.audioCacheService
												.enqueueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isCurrentItem)) {
									activity.audioCacheService
											.setItemStatus(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current item is marked STREAMING, PLAYING or PAUSED;
							// any other service state leaves it unchanged through the continue.
							if (playingThisPlaylist && isCurrentItem) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(key, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the downloaded flags and DOWNLOADED states are
					// reconciled against the files.
					int listLen = activity.playlist.size();
					changed = false;
					for (int track = 0; track < listLen && !isCancelled(); track++) {
						AudioItem item = activity.playlist.getItem(track);
						if (item != null) {
							String key = item.uri;
							if (activity.audioCacheService.hasItem(key)) {
								CacheItem cacheItem = activity.audioCacheService
										.getCacheItem(key);
								if (cacheItem.downloaded) {
									boolean exists = activity.cacheFileExists(cacheItem.fileName);
									if (exists) {
										continue;
									}
									activity.audioCacheService
											.setItemDownloaded(key, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									boolean exists = activity.cacheFileExists(cacheItem.fileName);
									if (exists) {
										activity.audioCacheService
												.setItemDownloaded(key, true);
									} else {
										activity.audioCacheService
												.setItemStatus(key, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean result = (Boolean) o;
			// Redraws only when the task finished uncancelled and reported a change.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/** Whether the cached file with the given name exists */
	private boolean cacheFileExists(String fileName) {
		// False when the cache service is unbound or the name is null or empty; otherwise checks
		// the file at the path the cache service gives for that name.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

}
