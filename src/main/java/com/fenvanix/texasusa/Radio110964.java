/*
 * Runs a radio playlist screen that lists tracks in a RecyclerView and drives a bound AudioService
 * through start-service intents, then updates its controls from that service's local broadcasts.
 * The playlist is either built straight from resource arrays or requested from
 * Radio110964_PlaylistManager, which answers with broadcasts handled by PlaylistManagerReceiver. A
 * bound AudioCacheService and a background CacheSyncTask keep each item's download and player
 * state in line with files on disk and with the service. onStart binds both services and registers
 * the receivers, and onStop saves, cancels, unbinds and unregisters in the opposite direction.
 * Track details come from a two-step dialog pair: progress dialog 3 starts a fetch, and its result
 * is shown in dialog 2.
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
 * Acts as the click listener for the transport buttons and as the adapter's item-click and
 * context-menu callback, so all three routes end in the methods of this class.
 */
public class Radio110964
		extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean defaultFlag = true;
	/**
	 * Holds the content of track-info dialog 2. These values are written to the saved state and
	 * read back in onCreate so the dialog can be filled again after recreation. trackInfoScrollY
	 * is the description's scroll offset, captured only while the dialog is showing.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Holds the item whose details are being fetched while progress dialog 3 is up. It is saved as
	 * "GettingTrackInfo", and a restored value makes onCreate pass a zero max age to the playlist
	 * load.
	 */
	AudioItem trackInfoItem;
	/**
	 * Holds the running detail fetch. It is cancelled from the progress dialog's cancel listener
	 * and in onDestroy, and the result callbacks clear it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * True while dialog 2 is meant to be visible. It is set just before showDialog(2) and cleared
	 * by the dialog's OK button or by cancelling it.
	 */
	boolean showingTrackInfo;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Holds the last string passed to the stream-info error callback, and isNewBadHtml compares
	 * against it. It is declared volatile, so a read on any thread sees the latest write.
	 */
	volatile String lastBadPageHtml;
	/**
	 * A value of -1 means not yet resolved. onCreate fills it from AppUtils once, and the share
	 * text uses it when looking up the app name.
	 */
	int appAccentColor = -1;
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	/**
	 * Carries a ringtone request across the permission and settings round trips. The type is the
	 * menu code 1, 2 or 3, not a RingtoneManager constant, and -1 in either field means nothing is
	 * pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * needRefreshAction decides whether the options menu keeps the refresh item.
	 * playlistExpandable records whether the track resources need the playlist manager, and both
	 * are kept in the saved state.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh animation is asked for before the menu exists. onCreateOptionsMenu
	 * replays the request once refreshMenuItem is known.
	 */
	private boolean startProgressOnReady;
	/**
	 * True only on a fresh creation that did not come from a notification. The first of the
	 * service connection or refreshList to find both a playlist and a service consumes it, so
	 * auto-play happens at most once.
	 */
	private boolean autoPlayOnCreate;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private int swatchColor;
	private int themeColor = -536870913;
	private int themeAccentColor = -536870913;
	private String statusText;

	/**
	 * Holds the activity's playlist. When the service already holds a matching playlist, this
	 * field is pointed at the service's instance so both share one object.
	 */
	private Playlist playlist;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private CacheServiceHolder cacheBinding;
	/**
	 * audioBound follows the connection callbacks. audioBindPending stops onStart or playTrack
	 * from binding a second time while a bind is still waiting for its callback.
	 */
	private boolean audioBound = false;
	private boolean audioBindPending = false;
	private boolean cacheBound;
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean showShareAction = true;
	private SeekBar seekBar;
	private Toast toast = null;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;

	private View trackInfoView;
	private boolean timeBlinkOn = false;
	/**
	 * Each tick flips the current-time label between visible and invisible. Starting from
	 * timeBlinkOn false, the first tick hides the label and sets the flag, and the next tick shows
	 * it again. The timer runs on Preparing, Stopped and Playing, and stops on Paused and in
	 * onDestroy.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	private final Handler handler = new Handler();
	/**
	 * Polls the service position once a second. It reschedules itself only while the service
	 * reports playing, so the chain ends by itself after a pause or stop. A position of -1 means
	 * none is available, and the label then shows 0:00.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			int pos;
			if (audioService != null) {
				if (seekBar != null) {
					pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(formatTime(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					// The repeat is posted on whichever view exists. onStop and updatePlaybackUi
					// remove callbacks only from currentTimeView, which is the view used when no
					// seek bar is present.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000);
					}
				}
				else {
					pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTimeText(formatTime(pos));
					}
					else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(positionUpdater, 1000);
					}
				}
			}
		}
	};

	private int displayRotation = -1;

	/**
	 * Set from the "AutoPlayTrack" extra on a fresh creation only, so a recreation does not
	 * restart a track. A value of -1 means none, and it takes precedence over autoPlayOnCreate.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean retainingConfig;

	private CacheSyncTask cacheSyncTask;


	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Returns true only when both sides exist and the service's playlist matches this one. The UI
	 * updates and AudioServiceReceiver use it to ignore playback that belongs to another playlist.
	 */
	private boolean isPlaylistPlaying() {
		boolean result = false;

		if (audioService != null && playlist != null) {
			result = playlist.matches(audioService.getPlaylist());
		}

		return result;
	}

	/**
	 * Before API 23 there is no runtime write-settings grant, so it returns true. From API 23 on,
	 * it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * A missing TelephonyManager counts as available. Only PHONE_TYPE_NONE, meaning the device has
	 * no telephony radio, returns false.
	 */
	private boolean isCellularAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * If the menu has not been built yet, it only records the request in startProgressOnReady.
	 * onCreateOptionsMenu calls back here once the refresh item exists.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressOnReady = false;
		}
		else {
			startProgressOnReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressOnReady = false;
	}

	private String formatTime(int milliseconds) {
		return TimeFormatter.format(milliseconds);
	}

	/**
	 * Acts only when the service is playing this playlist. The title is written only while
	 * trackTitleView is uncached, which is after onStop or playTrack cleared it. The time comes
	 * from the service position, with -1 shown as 0:00.
	 */
	private void updatePlaybackUi() {
		int position;

		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? formatTime(position) : "0:00");
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						// Removing the callbacks before posting keeps a single polling chain.
						// Without it, each call would add another chain and the label would update
						// more than once a second.
						currentTimeView.removeCallbacks(positionUpdater);
						currentTimeView.postDelayed(positionUpdater, 1000);
					}
				}
			}
			else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Called from the fetch callbacks. It clears the task and the item at once, then does the
	 * dialog work on the UI thread through handler: it removes progress dialog 3, fills the fields
	 * and shows dialog 2. Artist, album and year are blanked because a stream supplies none of
	 * them.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// StreamInfo.empty() is compared by identity. The error and no-fetch paths
					// pass exactly that object, so they fall to the plain-title branch.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						String crlf = System.getProperty("line.separator");
						// When the stream reports a song, the title becomes the item title, a
						// blank line and then the song. For example, "Station" with song "Tune"
						// gives "Station", an empty line, then "Tune". The status text that
						// follows has one line each for online state, listeners, peak, maximum and
						// bitrate.
						if (streamInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + crlf + crlf + streamInfo.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = getString(streamInfo.status != 0? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
								getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + crlf +
								getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + crlf +
								getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + crlf +
								getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Builds share text. With no title it falls back to the uri. Otherwise it takes the title plus
	 * whichever of artist, album and year exist, in brackets and separated by commas, and appends
	 * the uri when the item has a link. For example, title "Song", artist "A" and year "1999" give
	 * "Song (A, 1999)". The result is wrapped in the listening_to string, and a null item wraps an
	 * empty string.
	 */
	private String describeItem(AudioItem item) {
		String result = "";

		if (item != null) {
			String title = item.title;
			if (title == null || title.length() <= 0) {
				String fileName = item.uri;
				if (fileName != null && fileName.length() > 0) {
					result = item.uri;
				}
			}
			else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				if (artist != null && artist.length() > 0) hasArtist = true;
				if (album != null && album.length() > 0) hasAlbum = true;
				if (year != null && year.length() > 0) hasYear = true;
				result = title;
				// The brackets are added only when at least one of the three parts is present, so
				// a title alone has no empty "()".
				if (hasArtist || hasAlbum || hasYear) {
					result = title + " (";
					if (hasArtist) {
						result += artist;
						if (hasAlbum) {
							result += ", " + album;
						}
						if (hasYear) {
							result += ", " + year;
						}
					}
					else if (hasAlbum) {
						result += album;
						if (hasYear) {
							result += ", " + year;
						}
					}
					else {
						if (hasYear) {
							result += year;
						}
					}

					result += ")";
				}

				if (item.hasLink()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += item.uri;
				}
			}
		}

		return getString(R.string.listening_to, result);
	}

	/**
	 * statusText records the text even when the view cannot be found. It is saved in the instance
	 * state and compared against no_track by the receiver.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * The pause button is shown only when the service is playing and the playlist is this one. In
	 * every other case the play button shows, and exactly one of the two is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean usePause = true;

		if (!isPlaying) {
			usePause = false;
		}
		else {
			if (!isPlaylistPlaying()) {
				usePause = false;
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (usePause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (usePause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Moves the playlist cursor, hands the playlist to the service and sends its play action with
	 * TRACK_INDEX. It depends on recyclerView, which onCreate sets, and it does nothing further
	 * when the adapter has no item at that index or the service is not bound.
	 */
	private void playTrack(int trackIndex) {
		PlaylistAdapter adapter;
		AudioItem item = null;

		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(trackIndex);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			// The intent targets the service's own class and play action, so the service receives
			// TRACK_INDEX along with the playlist it was just given.
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", trackIndex);
			startService(serviceIntent);
			// Clearing the cached view makes the next updatePlaybackUi write the new title.
			trackTitleView = null;
			// When not bound, it binds with the same intent and lets the connection callback
			// refresh the UI. When bound, it refreshes now.
			if (!audioBound) {
				audioBindPending = true;
				bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Checks run in a fixed order: external storage is mounted, a playlist exists, the index is
	 * valid and holds an item, the item is not a live stream, and a ringtone additionally needs
	 * telephony. Each failure shows its own toast. On success it sends the item, the playlist
	 * folder and the RingtoneManager type to SetRingtoneService.
	 */
	private void startSetRingtone(int trackIndex, int ringtoneType) {
		Intent serviceIntent;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}

				if (audioItem != null) {
					if (!audioItem.type.isLiveStream()) {
						// Only TYPE_RINGTONE needs a phone radio. Notification and alarm sounds go
						// ahead on devices without telephony.
						if (!isCellularAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							// cannot set ringtone using wifi
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_ITEM", audioItem);
							serviceIntent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(serviceIntent);
						}
					}
					else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	// request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound
	private void saveRingtoneWithPermission(int ringtoneType, int trackIndex) {
		// The type is menu code 1, 2 or 3. Both pending fields are stored first so
		// onRequestPermissionsResult can continue the action. With the storage permission already
		// granted, it maps the code to a RingtoneManager type, runs at once and clears the pending
		// fields.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
				           new DialogInterface.OnClickListener() {
					           @Override
					           public void onClick(DialogInterface dialog, int which) {
						           switch (which) {
						           case DialogInterface.BUTTON_POSITIVE:
							           // pendingRingtoneType is used as the permission request
							           // code, so codes 1 to 3 in onRequestPermissionsResult map
							           // straight back to the action.
							           ActivityCompat.requestPermissions(Radio110964.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
							           break;

						           default:
							           // Both dialog buttons share this listener, so the negative
							           // button lands here and drops the pending request.
							           pendingRingtoneType = -1;
							           pendingTrackIndex = -1;
							           break;
						           }
					           }
				           },
				           new DialogInterface.OnCancelListener() {
					           @Override
					           public void onCancel(DialogInterface dialogInterface) {
						           pendingRingtoneType = -1;
						           pendingTrackIndex = -1;
					           }
				           });
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		}
		else {
			switch (ringtoneType) {
			case 1:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Stores the pending request and asks the user to open the system write-settings screen for
	 * this package. Request code 50 brings the result to onActivityResult, which checks again and
	 * continues with saveRingtoneWithPermission.
	 */
	private void showWriteSettingsRationale(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
		           new DialogInterface.OnClickListener() {
			           @Override
			           public void onClick(DialogInterface dialog, int which) {
				           switch (which) {
					           case DialogInterface.BUTTON_POSITIVE:
						           Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						           intent.setData(Uri.parse("package:com.fenvanix.texasusa"));
						           startActivityForResult(intent, 50);
						           break;

					           default:
						           pendingRingtoneType = -1;
						           pendingTrackIndex = -1;
						           break;
				           }
			           }
		           },
		           new DialogInterface.OnCancelListener() {
			           @Override
			           public void onCancel(DialogInterface dialog) {
				           pendingRingtoneType = -1;
						   pendingTrackIndex = -1;
			           }
		           });
	}

	/**
	 * Asks the playlist manager to load the saved JSON file, passing the maximum age in
	 * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAgeMilliSecs) {
		Intent serviceIntent = new Intent("com.fenvanix.texasusa.Radio110964.PlaylistManager.action.LOAD", null, this, Radio110964_PlaylistManager.class);
		serviceIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110964_playlist.json");
		serviceIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(serviceIntent);
	}

	/**
	 * Accepts only the three RingtoneManager types and throws for anything else. Callers pass only
	 * those three.
	 */
	private String getTypeLabel(int ringtoneType) {
		String result;

		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return result;
	}

	/**
	 * A value of -1 means the color is taken from the foreground of the toolbar theme. If that
	 * theme attribute is missing, the field keeps its current value. The accent color is the
	 * theme's secondary color against that foreground. The color tints the play, pause and stop
	 * icons and the title and time text.
	 */
	private void applyThemeColor(int themeColor) {
		if (themeColor == -1) {
			int toolbarStyleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarStyleId != 0) {
				themeColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveColor(this, toolbarStyleId));
				this.themeColor = themeColor;
			}
		}
		else {
			this.themeColor = themeColor;
		}

		themeAccentColor = this.themeColor;

		int toolbarStyleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarStyleId != 0) {
			themeAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveColor(this, toolbarStyleId), this.themeColor);
		}

		ImageView imageButton = (ImageView)findViewById(R.id.play);
		if (imageButton != null) {
			imageButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageButton = (ImageView)findViewById(R.id.pause);
		if (imageButton != null) {
			imageButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}

		imageButton = (ImageView)findViewById(R.id.stop);
		if (imageButton != null) {
			imageButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on both this playlist and the service's playlist, because they may be
	 * different objects. It persists the enum name under PLAYLIST_MODE. getDefaultPlayMode reads
	 * the playlist field, not this preference.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service is told through setRepeatMode, while the local playlist field is set directly.
	 * The name is kept under REPEAT_MODE, and commit writes it synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}


	/**
	 * After binding, it takes the service object from the binder's reference and refreshes the
	 * controls. If the service has no playlist or an empty one, it is given this one. If the
	 * service's playlist matches, this activity adopts the service's instance and passes it to the
	 * adapter.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			audioBound = true;
			updatePlaybackUi();

			if (audioService != null) {
				if (isPlaylistPlaying()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						// stop blinking since paused
						if (blinkTimer != null) {
							blinkTimer.stop();
						}
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Auto-play is allowed only when the service is stopped, or paused on another
				// playlist, so playback already under way is not interrupted. The explicit track
				// index wins over playing from index 0, and both flags are cleared whether or not
				// playback started.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying());
				if (autoPlayTrackIndex >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayOnCreate = false;
				}
				else if (autoPlayOnCreate) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayOnCreate = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
		}
	};

	/**
	 * On connection it selects the shared cache file, loads this screen's cache file, and then
	 * starts CacheSyncTask. The task reads the activity's fields from its worker thread.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadCache("Radio110964_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio110964.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheBinding = null;
		}
	};

	public class SetRingtoneReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}
			if ("com.fenvanix.texasusa.SetRingtoneService.ERROR".equals(action)) {
				return;
			}
		}
	}

	/**
	 * Drops every broadcast unless the service is playing this playlist. Each action returns after
	 * its own branch.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.fenvanix.texasusa.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.fenvanix.texasusa.extra.STATE");
				intent.getIntExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant, because Enum.valueOf throws
				// for a missing or unknown name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
				RecyclerView.Adapter adapter;

				switch (playbackState) {
				case Preparing:
					// immediate feedback
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);

					// restart flashing
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					// immediate feedback
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				// Looks up the seek bar if it is not cached, resets position and time, and shows
				// the play button. The title is blanked unless it already shows the no_track text.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					// immediate feedback
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");

					updatePlayPauseButtons(false);

					// restart flashing
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					// immediate feedback
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				// updatePlaybackUi also restarts the once-a-second position polling.
				case Playing:
					updatePlaybackUi();

					updatePlayPauseButtons(true);

					// restart flashing
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				case Paused:
					updatePlayPauseButtons(false);

					// stop flashing
					if (blinkTimer != null) {
						blinkTimer.stop();
					}
					break;

				default:
					break;
				}

				// Redraws the whole list after any state change so each row can show the current
				// playback state.
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			if ("com.fenvanix.texasusa.broadcast.POSITION_CHANGED".equals(action)) {
				int position;

				if (seekBar != null) {
					position = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
				}
				else {
					position = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
					setCurrentTimeText(formatTime(position));
				}
				return;
			}

			// Empty text becomes the no_track string. Text that arrives while the service is
			// stopped is blanked, unless the title currently shows no_track.
			if ("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.fenvanix.texasusa.extra.NOW_PLAYING_TEXT");

				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}

				setTrackTitle(nowPlayingText);

				return;
			}

			if ("com.fenvanix.texasusa.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}

			if ("com.fenvanix.texasusa.broadcast.ERROR".equals(action)) {
				// pull error message from intent
				String error = intent.getStringExtra("com.fenvanix.texasusa.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Synchronizes the cache states of the playlist items with the cache and the player.
	 */
	final class CacheSyncTask
			extends AsyncTask {
		/**
		 * Set by cacheConnection before execute. doInBackground reads the playlist and both
		 * services through it.
		 */
		Radio110964 activity;

		@Override
		protected void onCancelled() {
		}

		/**
		 * The list is redrawn only when the task was not cancelled and at least one item changed.
		 */
		@Override
		protected void onPostExecute(Object status) {
			RecyclerView.Adapter adapter;

			boolean changed = (Boolean)status;

			if (!isCancelled()) {
				if (changed) {
					// we must update the list view
					if (activity.recyclerView !=null) {
						adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		/**
		 * Reconciles each item. A downloaded flag whose file is missing, or any downloaded flag
		 * while external storage is unavailable, is cleared. A DOWNLOADED state without the flag
		 * becomes flagged if the file exists and NONE otherwise. With the audio service present,
		 * QUEUED items are enqueued again when downloads are allowed, stale PLAYING or STREAMING
		 * items become STOPPED, and the current item takes the service's state.
		 */
		@Override
		protected Object doInBackground(Object[] objects) {
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheAllowed = NetworkState.isExternalStorageAvailable();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service is on another playlist, each item is compared with
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentAudioItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playListSize = activity.playlist.size();
					AudioItem audioItem;
					// isCancelled is checked on every pass, so the cancel in onStop ends the loop
					// early.
					for (int playlistIndex = 0; playlistIndex < playListSize && !isCancelled(); ++playlistIndex) {
						audioItem = activity.playlist.getItem(playlistIndex);
						if (audioItem != null) {
							String itemUri = audioItem.uri;
							boolean isCurrentAudioItem = audioItem.isSameAs(currentAudioItem);

							if (activity.cacheService.hasItem(itemUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
								if (cacheItem.downloaded) {
									boolean isDownloaded = false;

									// The file check runs only when external storage is available.
									// Otherwise isDownloaded stays false and the downloaded flag
									// is cleared.
									if (cacheAllowed) {
										isDownloaded = activity.cacheService != null && cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 &&
												new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
									}

									if (!isDownloaded) {
										activity.cacheService.setItemDownloaded(itemUri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isDownloaded = false;

									if (cacheAllowed) {
										isDownloaded = activity.cacheService != null && cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 &&
												new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
									}

									if (isDownloaded) {
										activity.cacheService.setItemDownloaded(itemUri, true);
									}
									else {
										activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable()) {
										if (!audioItem.type.isLiveStream()) {
											activity.cacheService.enqueueDownload(audioItem.uri);
										}
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// an item marked as playing or streaming that isn't the current one is stopped

									if (!isPlayingPlaylist || !isCurrentAudioItem) {
										activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// update the player state of the current audio item
							if (isPlayingPlaylist) {
								if (isCurrentAudioItem) {
									CacheItem.CacheState newState = null;
									// Playing maps to STREAMING or PLAYING depending on the
									// service's streaming flag. Paused maps to PAUSED, and any
									// other state leaves the item's status untouched.
									if (activity.audioService.isPlaying()) {
										newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									} else if (activity.audioService.isPaused()) {
										newState = CacheItem.CacheState.PAUSED;
									}

									if (newState != null) {
										activity.cacheService.setItemStatus(itemUri, newState);
										changed = true;
									}
								}
							}
						}
					}
				}
				else {
					// Without the audio service, only the two download reconciliations run. Queue,
					// stop and player states are left as they are.
					int playListSize = activity.playlist.size();
					AudioItem audioItem;
					for (int playlistIndex = 0; playlistIndex < playListSize && !isCancelled(); ++playlistIndex) {
						audioItem = activity.playlist.getItem(playlistIndex);
						if (audioItem != null) {
							String itemUri = audioItem.uri;

							if (activity.cacheService.hasItem(itemUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
								boolean isDownloaded = false;

								if (cacheItem.downloaded) {
									if (cacheAllowed) {
										isDownloaded = activity.cacheService != null && cacheItem.fileName != null &&
													   cacheItem.fileName.length() > 0 &&
												       new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
									}

									if (!isDownloaded) {
										activity.cacheService.setItemDownloaded(itemUri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheAllowed) {
										isDownloaded = activity.cacheService != null && cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 &&
												new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
									}

									if (isDownloaded) {
										activity.cacheService.setItemDownloaded(itemUri, true);
									} else {
										activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return new Boolean(changed);
		}
	}

	// carries the service's current track and player state over to a newly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service holds a different playlist that does not match, it returns and the
		// service keeps its own. For a matching copy, it finds the service's current item in the
		// new playlist. It first trusts the service playlist's index if that slot still holds the
		// current item, then searches by item, then by uri. An invalid index leaves the new cursor
		// as it was. The playback state is copied, and the service receives the new playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Takes the results of load, expand, save and error from the playlist manager for this
	 * screen's actions.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist aplaylist;
			String action = intent.getAction();

			if ("com.fenvanix.texasusa.Radio110964.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isPlayingPlaylist = false;

				// This is decided before the playlist field is replaced. The service counts as
				// playing this list when it has no playlist or one that matches the old one.
				if (audioService != null) {
					aplaylist = audioService.getPlaylist();
					if (aplaylist == null || aplaylist.matches(playlist)) {
						isPlayingPlaylist = true;
					}
				}

				repeatMode = Playlist.RepeatMode.OFF;
				// getDefaultPlayMode is read while the old playlist is still in place, so the
				// previous shuffle mode carries over to the loaded one. Repeat is always reset to
				// OFF.
				shuffleMode = getDefaultPlayMode();

				// The manager leaves its result in a static current playlist. Nothing changes when
				// that is null.
				aplaylist = Radio110964_PlaylistManager.getCurrentPlaylist();
				if (aplaylist != null) {
					playlist = aplaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The steps run in this order: sync the service, rebuild the list (which may
					// auto-play), save the playlist back through the manager, then give the
					// service the new instance if it was on this list.
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();

					if (isPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null) {
						if (isPlaylistPlaying()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								// stop blinking since paused
								if (blinkTimer != null) {
									blinkTimer.stop();
								}
							}
						}
					}
				}

				return;
			}

			// No saved playlist was usable, so the list is expanded again from the resource
			// arrays.
			if ("com.fenvanix.texasusa.Radio110964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				refreshPlaylist();
				return;
			}

			// Handled like a load, except that nothing is saved here, because the expand request
			// asked the manager to save afterwards. The refresh animation stops whatever the
			// result.
			if ("com.fenvanix.texasusa.Radio110964.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlayingPlaylist = false;

				if (audioService != null) {
					aplaylist = audioService.getPlaylist();
					if (aplaylist == null || aplaylist.matches(playlist)) {
						isPlayingPlaylist = true;
					}
				}

				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getDefaultPlayMode();

				aplaylist = Radio110964_PlaylistManager.getCurrentPlaylist();
				if (aplaylist != null) {
					playlist = aplaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();

					if (isPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();

				return;
			}

			if ("com.fenvanix.texasusa.Radio110964.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}

			// Only an expanding error affects the screen, by stopping the refresh animation. The
			// STATUS extra must be a PlaylistStatus name, or valueOf throws.
			if ("com.fenvanix.texasusa.Radio110964.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Returns true when the argument is non-null and differs from lastBadPageHtml. Progress dialog
	 * 3 uses it to decide whether to fetch stream info at all.
	 */
	private boolean isNewBadHtml(String badHtml) {
		boolean result = false;

		if (badHtml != null && !badHtml.equals(lastBadPageHtml)) {
			result = true;
		}

		return result;
	}


	/**
	 * The same listener handles both buttons and tells them apart by the which argument. Back or a
	 * tap outside the dialog goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
			                final DialogInterface.OnClickListener listener,
			                DialogInterface.OnCancelListener cancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(message).
				setPositiveButton(android.R.string.ok, listener).
				setNegativeButton(android.R.string.cancel, listener).
				setOnCancelListener(cancel).
				create().
				show();
	}

	/**
	 * Reuses one Toast, created on first use, and only replaces its text. Null or empty messages
	 * are ignored.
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the list scroll position and the playlist's playback state and index to this
	 * activity's preferences.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		saveListState();

		retainingConfig = false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio110964_activity_title);
	}

	/**
	 * Returns "radio_event": "Radio" lowercased gives "radio", and the suffix is appended.
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * A named preference file that can be shared by name across activities. List position uses
	 * getPreferences, which is private to this activity.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.fenvanix.texasusa.AudioActivity", Context.MODE_PRIVATE);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * A swatch of -1 means none, and the controls background is left as it is. The accent color
	 * goes to applyThemeColor, where -1 again means derive from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int accentColor) {
		if (toolbarSwatchColor != -1) {
			this.swatchColor = toolbarSwatchColor;

			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(swatchColor);
			}
		}
		applyThemeColor(accentColor);
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist after that. It scrolls to
	 * the stored "listIndex". It also runs the deferred auto-play, with the same stopped or
	 * paused-elsewhere rule as the service connection, for the case where the service was bound
	 * before a playlist existed.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio110964));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		int firstItemIndex = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			firstItemIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstItemIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayOnCreate = false;
			}
			else if (autoPlayOnCreate) {
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				autoPlayOnCreate = false;
			}
		}
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION stored as 0, so refreshList can scroll
	 * back to it. Nothing is saved before the layout manager exists.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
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
	 * Priority goes to this playlist's mode, then the service's mode, then SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.ShuffleMode getDefaultPlayMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Seeds the manager's static current playlist from an expander with path and modes only. It
	 * then sends the resource array ids so the manager expands them and saves the result. The
	 * refresh animation runs until PLAYLIST_EXPANDED, ERROR_EXPANDING or onStop stops it.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("com.fenvanix.texasusa.Radio110964.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio110964_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio110964/radio_playlist_481928_504518_110964";
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = getDefaultPlayMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio110964_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio110964_track_files);
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio110964_track_titles);
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio110964_track_descriptions);
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio110964_track_types);
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110964_playlist.json");
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * The static current playlist is set before the service starts, so the manager saves this
	 * instance.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.fenvanix.texasusa.Radio110964.PlaylistManager.action.SAVE", null, this, Radio110964_PlaylistManager.class);
		serviceIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110964_playlist.json");
		Radio110964_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 comes back from the write-settings screen. The result code is ignored and the
		// grant is checked again directly. Without the grant, the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// proceed with the user action the permission was requested for
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					saveRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1 to 3 come from saveRingtoneWithPermission. The pending index is read before the
	 * fields are reset, and they are reset after every result, including ones passed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The steps depend on each other's order. The control views must be inflated before the
	 * buttons are wired, recyclerView must exist before any refreshList, and the saved state must
	 * be read before the playlist source is chosen, because it decides the load's max age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent;

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio110964_activity_title);

		// The music_controls stub is replaced by the radio_controls layout. NO_ID leaves the
		// inflated root with the id its own layout declares.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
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

		// This is set unconditionally. playTrack, refreshList and several click handlers use
		// recyclerView without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appAccentColor == -1) {
			appAccentColor = AppUtils.getAccentColor(this);
		}

		boolean fromNotification = false;
		boolean trackInfoPending = false;

		// restore instance state
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadPageHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// handle intent flags
		intent = getIntent();
		if (intent != null) {
			// The explicit auto-play track is taken only on a fresh creation, so recreating the
			// screen does not restart a track.
			autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayOnCreate = savedInstanceState == null && !fromNotification;

		// When the manager is already loading or expanding, no second request is made. The result
		// will reach PlaylistManagerReceiver, and only the refresh state is restored here.
		if (!Radio110964_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio110964_track_types, R.array.Radio110964_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is 86,400,000 ms, which is 24 hours. It is 0 when a track-info
				// dialog is showing or its fetch is pending.
				startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else {
				// Tracks that need no expansion are built straight from the four resource arrays
				// and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio110964/radio_playlist_481928_504518_110964";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio110964_track_files, R.array.Radio110964_track_titles, R.array.Radio110964_track_descriptions, R.array.Radio110964_track_types);
				resourceExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getDefaultPlayMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();

				refreshList();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio110964_track_types, R.array.Radio110964_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If an expand is still running from before, the animation is restarted so the refresh
			// item shows progress.
			if (Radio110964_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// load ads
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Records the current display rotation in displayRotation.
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyThemeColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Pins the share item to the toolbar, or removes it. The refresh item is kept and remembered
	 * only when needRefreshAction is set, and an animation requested earlier is started once the
	 * item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		MenuItem menuItem;

		if (showShareAction) {
			menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// add refresh item if necessary
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressOnReady) {
				startRefreshAnimation();
			}
		}
		else {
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
		boolean handled = false;

		switch (item.getItemId()) {
		// Saves the scroll position before refreshing, so the rebuilt list in refreshList can
		// return to the same row.
		case R.id.refresh:
			saveListState();
			refreshPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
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

		// These two cases leave handled false, so the menu item is also passed to the superclass.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		// The text is built in order of preference: the service's now-playing text and the current
		// item's link while the service is active, otherwise the playlist's current item,
		// otherwise "listening to" with the app name.
		case R.id.share: {
			String shareString = "";

			if (audioService != null && audioService.isActive()) {
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
					shareString = getString(R.string.listening_to, nowPlayingText);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasLink()) {
					if (shareString.length() > 0) {
						shareString += " ";
					}
					shareString += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareString = describeItem(playlist.getCurrentItem());
			}

			if (shareString.length() == 0) {
				shareString = getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareString);
			startActivity(intent);
		}
		handled = true;
		break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
			break;

		default:
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Only expandable playlists are revisited. An EXPANDED status expands again, and a SAVED
	 * status reloads the saved file with a 24-hour max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {

			AdManager.refreshAds();

			PlaylistStatus status = Radio110964_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// check whether the saved playlist is out of date
				startPlaylistLoad(86400000L);
			}
		}
	}

	/**
	 * The description scroll offset is read from the dialog only while dialog 2 is showing.
	 * Otherwise the last stored trackInfoScrollY is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadPageHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service only when it is neither bound nor waiting for a bind. The bind
	 * intent carries the START action and player type 3, and no startService call is made here.
	 * Each receiver is registered once, guarded by its null field, and onStop unregisters it and
	 * sets the field back to null.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		if (!audioBound && !audioBindPending) {
			audioBindPending = true;
			Intent serviceIntent = new Intent("com.fenvanix.texasusa.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter intentFilter;
		if (audioReceiver == null) {
			intentFilter = new IntentFilter("com.fenvanix.texasusa.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fenvanix.texasusa.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fenvanix.texasusa.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fenvanix.texasusa.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			intentFilter = new IntentFilter("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.fenvanix.texasusa.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			intentFilter = new IntentFilter("com.fenvanix.texasusa.Radio110964.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.fenvanix.texasusa.Radio110964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.fenvanix.texasusa.Radio110964.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.fenvanix.texasusa.Radio110964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fenvanix.texasusa.Radio110964.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// This does nothing until the service connection arrives, and the connection callback then
		// refreshes the controls itself.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// A save is skipped while the manager is saving or expanding, because that work writes the
		// file itself.
		if (playlistExpandable && !Radio110964_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelling here ends the sync loop early, and the task then skips its UI update.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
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

		// Cached views are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;

		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(positionUpdater);
		}
		// reset handling of refresh action
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Cancels any running detail fetch and drops the service reference before the blink timer
	 * stops.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		blinkTimer.stop();
		super.onDestroy();
	}

	/**
	 * Play hands this playlist to the service and starts the current index, or index 0 when there
	 * is no playlist. Previous and next go through the service only when it is playing this
	 * playlist. Otherwise they move the local cursor and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
					startService(serviceIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles based on the effective mode from getDefaultPlayMode and shows a
				// toast naming the new state.
				if (getDefaultPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing
				// playlist or mode counts as OFF.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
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
	public void onItemClick(int index) {
		// A negative index comes from a row with no position and is ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id encodes the action and its item id is the track index, and
	 * onContextItemSelected decodes both. The ringtone entry also needs telephony. The four
	 * download entries appear only for downloadable items that are not live streams.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (canSetRingtone) {
					if (isCellularAvailable()) {
						menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (canSetNotificationSound) {
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (canSetAlarmSound) {
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (canShare) {
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, index, 0, R.string.audio_context_menu_download);
					menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
					menu.add(19, index, 0, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent serviceIntent;
		// The track index comes from the item id set in onCreateItemContextMenu. An id of -1 marks
		// a menu item that this class did not add.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		AudioItem audioItem;
		int groupId = item.getGroupId();
		switch (groupId) {
		// Ringtone, notification and alarm share one flow. On API 23 and later the write-settings
		// grant comes first, then the storage permission, and the action code 1, 2 or 3 is carried
		// through both.
		case 1:
			// ringtone
			if (canSetRingtone) {
				if (!canWriteSettings()) {
					showWriteSettingsRationale(1, index);
				}
				else {
					saveRingtoneWithPermission(1, index);
				}
			}
			return true;

		case 2:
			// notification
			if (canSetNotificationSound) {
				if (!canWriteSettings()) {
					showWriteSettingsRationale(2, index);
				}
				else {
					saveRingtoneWithPermission(2, index);
				}
			}
			return true;

		case 3:
			// alarm
			if (canSetAlarmSound) {
				if (!canWriteSettings()) {
					showWriteSettingsRationale(3, index);
				}
				else {
					saveRingtoneWithPermission(3, index);
				}
			}
			return true;

		case 4: {
			// share
			if (canShare) {
				Intent intent = null;
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						String shareString = describeItem(audioItem);
						if (shareString.length() == 0) {
							shareString = getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareString);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			return true;
		}

		case 6:
			// track info
			if (playlist != null) {
				audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					trackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;

		// Builds a pending play intent carrying the index, player type 3, playlist id, manager
		// prefix and title. It also carries a pending load intent so the service can rebuild the
		// playlist itself. The cache service downloads with auto-play and fires the play intent
		// afterwards, and an explicit DOWNLOAD intent is used when the cache is not bound.
		case 11: {
			// download and play
			if (playlist != null) {
				audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (audioItem.isDownloadable()) {
						if (!audioItem.type.isLiveStream()) {
							PendingIntent playIntent;
							int requestCode;
							Playlist autoPlaylist = playlist;
							String autoTitle = audioItem.title;

							// Intent extras do not count when PendingIntents are matched. A new
							// request code on each call keeps an earlier pending intent for
							// another track from being reused.
							requestCode = RequestCodes.next();
							serviceIntent = new Intent("com.fenvanix.texasusa.audio.action.PLAY", null, this, AudioService.class);
							serviceIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", index);
							serviceIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
							if (autoPlaylist != null) {
								serviceIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_ID", autoPlaylist.id);
							}
							serviceIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_MANAGER_PREFIX", Radio110964_PlaylistManager.getActionPrefix());
							if (autoTitle != null && !autoTitle.isEmpty()) {
								serviceIntent.putExtra("com.fenvanix.texasusa.extra.TITLE", autoTitle);
							}
							Intent loadIntent = Radio110964_PlaylistManager.createLoadIntent(this, "Radio110964_playlist.json");
							serviceIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							playIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);

							if (playIntent == null) {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}

							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, playIntent);
							}
							else {
								serviceIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY_INTENT", playIntent);
								startService(serviceIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
			}
			return true;
		}

		case 12:
			// enqueue
			if (playlist != null) {
				audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (audioItem.isDownloadable()) {
						if (!audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.enqueueDownload(audioItem.uri);
							}
							else {
								serviceIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
				}
			}
			return true;

		case 13:
			// cancel download
			if (playlist != null && cacheService != null) {
				audioItem = playlist.getItem(index);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			return true;

		case 14: // play
		case 15:
			playTrack(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;

		// Pause, stop and clear act on the service only when it is playing this playlist and the
		// index is valid.
		case 16: // pause
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			return true;

		case 17: // stop
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			return true;

		// For this playlist's track, clear resets the service position and, when the cache is
		// bound, zeroes the stored progress. For other playlists, it only zeroes progress. Either
		// path redraws the list.
		case 18: { // clear
			if (audioService != null && playlist != null) {
				boolean cleared = false;
				if (playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.resetPosition();
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(index), 0);
					}
					cleared = true;
				}
				else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUri(index), 0);
					cleared = true;
				}

				if (cleared) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		}

		case 19: // delete
			if (playlist != null) {
				audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(audioItem.uri);
					}
					else {
						serviceIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
						startService(serviceIntent);
					}
				}
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Dialog 2 shows the fetched details and dialog 3 is the progress dialog shown during a fetch.
	 * Both are managed dialogs, so removeDialog makes the next showDialog build them again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ProgressDialog progressDialog = null;

		switch (id) {
		case 2: // detail dialog
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialog = dialogBuilder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;

		case 3:
			progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the fetch and removes dialog 3, so the next showDialog(3) builds a
			// new one and onPrepareDialog starts a new fetch.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog, which is why showing dialog 3 always starts a fresh fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		// Each section's heading, divider and text are shown only when that field is non-empty and
		// hidden otherwise. A missing title falls back to track_has_no_title.
		case 2:
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
							textView.setText(getString(R.string.track_has_no_title));
						}
						else {
							textView.setText(trackInfoTitle);
						}
					}
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the dialog's layout, when the
							// description height is known.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
			}
			break;

		// Live streams fetch stream info only when isNewBadHtml allows it, and otherwise show the
		// dialog with empty stream info. Other items read tags from an app asset or a remote uri.
		// Both callbacks clear the task and item and post the dialog swap to the UI thread.
		case 3: {
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (isNewBadHtml(audioItem.uri)) {
						trackInfoItem = audioItem;
						StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultListener() {
							@Override
							public void onResult(StreamInfo streamInfo) {
								showTrackInfo(audioItem, streamInfo);
							}

							@Override
							public void onError(String badHtml, int code) {
								lastBadPageHtml = badHtml;
								showTrackInfo(audioItem, StreamInfo.empty());
							}
						});
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					}
					else {
						showTrackInfo(audioItem, StreamInfo.empty());
					}
				} else {
					trackInfoItem = audioItem;
					TrackInfoTask.Callback receiver = new TrackInfoTask.Callback() {
						@Override
						public void onTrackInfo(final String title, final String album, final String artist, final String year) {
							// These are cleared before the post, so a cancel arriving in between
							// finds no task to stop.
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
										trackInfoArtist = artist;
										trackInfoAlbum = album;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = audioItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(receiver);
						trackInfoTask = task;
						try {
							String uri = audioItem.uri;
							// A non-empty playlist folder is prefixed to the uri, so folder
							// "music" with uri "a.mp3" opens "music/a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							AssetFileDescriptor afd = getAssets().openFd(uri);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							// If the asset cannot be opened, the dialog still shows, using only
							// the playlist's title and description.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(audioItem, null);
									}
								});
							}
						}
					} else {
						// Items that are neither streams nor assets read their tags through
						// RemoteInfoTask on the item's uri.
						RemoteInfoTask task = new RemoteInfoTask(receiver);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					}
				}
			}
			else {
				if (handler != null) {
					handler.post(new Radio110964$18(this));
				}
			}
			break;
		}

		default:
			break;
		}
	}
}
