/*
 * Foreground playback service that owns one MediaPlayer at a time and one playlist. It is driven
 * by start-command actions and by screens bound through ServiceBinder. PLAY may request a
 * different saved playlist, resume a paused track or start a track. startCurrent always releases
 * the old player before preparing a new one asynchronously; onPrepared then starts it and
 * onCompletion advances the playlist. Every state change goes through setState, which mirrors it
 * into the playlist, broadcasts it locally and keeps the foreground notification in step. A static
 * instance lets playlist loaders pass fresh copies to keepCurrent, which carries over the current
 * track and state.
 */
package com.fenvanix.texasusa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer, moved by the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions,
 * and tells the screens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.fenvanix.texasusa.";
	private static final String ACTION_START = PREFIX + "audio.action.START";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, so the PlaylistManagers can hand it what they load. */
	private static AudioService instance;

	/** The kind of player the screen asked for (3 is a radio screen). */
	public int playerType;
	private Playlist playlist;
	private MediaPlayer player;
	/** The track the player holds, told apart from the one the playlist has just been set to. */
	private AudioItem playerItem;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean autoPlay;
	private String nowPlayingText = "";
	private LocalBroadcastManager broadcaster;

	/** A playlist loaded from its file: it takes the place of the same playlist in the service. */
	public static void onPlaylistLoaded(Playlist loaded) {
		adopt(loaded);
	}

	/** A playlist that is being replaced by its expansion keeps the service's position. */
	public static void onPlaylistExpanded(Playlist expanded) {
		adopt(expanded);
	}

	private static void adopt(Playlist other) {
		AudioService service = instance;
		if (service != null) {
			service.keepCurrent(other);
		}
	}

	/** Another copy of the service's playlist (reloaded or refreshed) keeps its current track and state. */
	private void keepCurrent(Playlist other) {
		// Only a different object matching the current playlist is updated. Its index is left
		// alone when the current item is absent from it, but the playback state is always copied.
		if (other != null && other != playlist && other.matches(playlist)) {
			int index = other.indexOf(getCurrentItem());
			if (index != -1) {
				other.setCurrentIndex(index);
			}
			other.playbackState = state;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action) && playlist != null) {
			// NEXT restarts only when the playlist could advance, while PREVIOUS always restarts,
			// even on the same track.
			if (playlist.next(Playlist.AdvanceReason.MANUAL)) {
				startCurrent();
			}
		} else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
			playlist.previous();
			startCurrent();
		}
		// A null intent or an unknown action does nothing; START_NOT_STICKY means the system does
		// not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		// Cleared only if it still points at this service, so an older instance being destroyed
		// never clears a newer one.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * Plays TRACK_INDEX of the playlist, or of the saved playlist that PLAYLIST_LOAD_INTENT loads
	 * when the service holds another; without an index, or with the index of the paused track that
	 * the player holds, resumes it.
	 */
	private void play(Intent intent) {
		String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
		// A request for another playlist only fires its load intent; nothing plays in this call.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
			if (load != null) {
				try {
					load.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
			}
			return;
		}
		if (playlist == null) {
			return;
		}
		int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
		// Example: paused on track 2, PLAY with index -1 or 2 resumes where it paused. Index 3, or
		// any index once stopped, prepares a fresh player.
		if ((index == -1 || index == playlist.indexOf(playerItem)) && state == PlaybackState.Paused && player != null) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		// An invalid index keeps the current track, or picks track 0 when none is chosen yet.
		if (playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
		} else if (playlist.getCurrentIndex() == -1) {
			playlist.setCurrentIndex(0);
		}
		startCurrent();
	}

	/** Prepares and starts the current track of the playlist. */
	private void startCurrent() {
		AudioItem item = getCurrentItem();
		// The old player is released first so two never play at once. playerItem is set before the
		// null check, so it always names what startCurrent last tried.
		release();
		playerItem = item;
		if (item == null) {
			setState(PlaybackState.Stopped);
			return;
		}
		setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Asset uris are relative to the playlist folder: folder "music" and uri "a.mp3"
				// open "music/a.mp3".
				String path = playlist.folder != null && playlist.folder.length() > 0
						? playlist.folder + "/" + item.uri : item.uri;
				AssetFileDescriptor fd = getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer keeps its own reference to the descriptor, so it can be closed once
				// the source is set.
				fd.close();
			} else {
				player.setDataSource(dataSourceFor(item));
			}
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail(e.toString());
		}
	}

	/** Where a remote track is read from: its downloaded copy in the cache, or its address. */
	private String dataSourceFor(AudioItem item) {
		AudioCacheMap cache = AudioCacheService.getCache(CacheItem.SHARED_CACHE);
		// The downloaded copy is used only if the shared cache marks it downloaded and the file
		// still exists; otherwise the track streams from its address.
		if (cache != null && cache.isDownloaded(item.uri) && new File(cache.getPath(item.uri)).exists()) {
			return cache.getPath(item.uri);
		}
		return item.uri;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The final position goes out before the player is released by the next track or by stop.
		broadcastPosition();
		if (playlist != null && playlist.next(Playlist.AdvanceReason.END_OF_TRACK)) {
			startCurrent();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail("MediaPlayer error " + what + "/" + extra);
		// Returning true tells MediaPlayer the error is handled, so onCompletion does not follow.
		return true;
	}

	private void fail(String message) {
		release();
		setState(PlaybackState.Stopped);
		Intent error = new Intent(PREFIX + "broadcast.ERROR");
		error.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		broadcast(error);
	}

	private void pause() {
		// Only a playing track can pause, so a preparing one ignores PAUSE.
		if (player != null && state == PlaybackState.Playing) {
			player.pause();
			broadcastPosition();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		release();
		setState(PlaybackState.Stopped);
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		Intent changed = new Intent(PREFIX + "broadcast.STATE_CHANGED");
		changed.putExtra(PREFIX + "extra.STATE", newState.name());
		changed.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
		broadcast(changed);
		updateNotification();
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent changed = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		changed.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
		broadcast(changed);
	}

	private void broadcastPosition() {
		Intent changed = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
		changed.putExtra(PREFIX + "extra.SEEK_POSITION", getPosition());
		broadcast(changed);
	}

	private void broadcast(Intent intent) {
		// With this category added, a receiver's IntentFilter must list CATEGORY_DEFAULT to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	/** While a track is active the service runs in the foreground with its title shown. */
	private void updateNotification() {
		if (!isActive()) {
			stopForeground(true);
			return;
		}
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Channels exist from Android O on. Re-creating an existing channel id adds no second
		// channel, so this is done on every update.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel("audio",
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		// The icon shows pause while paused, and the notification is ongoing, so not swipeable,
		// except while paused.
		Notification notification = new NotificationCompat.Builder(this, "audio")
				.setSmallIcon(state == PlaybackState.Paused ? R.drawable.ic_pause : R.drawable.ic_play)
				.setContentTitle(nowPlayingText).setOngoing(state != PlaybackState.Paused).build();
		startForeground(NOTIFICATION_ID, notification);
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** Preparing, playing or paused: a track is loaded. */
	public boolean isActive() {
		return state != PlaybackState.Stopped;
	}

	public boolean isStreaming() {
		AudioItem item = getCurrentItem();
		return isActive() && item != null && item.type.isLiveStream();
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Takes the playlist to play; a different one stops what is playing. A new instance gets the
	 * shuffle and repeat modes the screens saved, so they are kept across restarts.
	 */
	public void setPlaylist(Playlist newPlaylist) {
		// A matching playlist, such as a reloaded copy, never interrupts playback.
		if (playlist != null && newPlaylist != null && !newPlaylist.matches(playlist) && isActive()) {
			stop();
		}
		// Runs before the field is replaced, so keepCurrent still reads the current item of the
		// old playlist.
		keepCurrent(newPlaylist);
		if (newPlaylist != null && newPlaylist != playlist) {
			SharedPreferences prefs = getSharedPreferences(PREFIX + "AudioActivity", MODE_PRIVATE);
			// Saved names must be valid enum names, as valueOf throws on anything else.
			newPlaylist.shuffleMode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", newPlaylist.shuffleMode.name()));
			newPlaylist.repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", newPlaylist.repeatMode.name()));
		}
		playlist = newPlaylist;
		// autoPlay fires once: it is cleared before the first track starts.
		if (autoPlay && playlist != null && !isActive()) {
			autoPlay = false;
			startCurrent();
		}
	}

	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	/** Whether the next PLAY starts by itself once the playlist arrives. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	/** The playback position in milliseconds, or -1 when no track is loaded. */
	public int getPosition() {
		// Preparing and stopped players have no meaningful position, hence -1.
		if (player == null || state == PlaybackState.Preparing || state == PlaybackState.Stopped) {
			return -1;
		}
		return player.getCurrentPosition();
	}

	/** Goes back to the start of the current track. */
	public void resetPosition() {
		// Skipped while preparing, since MediaPlayer does not accept a seek in that state.
		if (player != null && state != PlaybackState.Preparing) {
			player.seekTo(0);
			broadcastPosition();
		}
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}
}
