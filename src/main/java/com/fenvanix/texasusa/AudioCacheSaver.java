package com.fenvanix.texasusa;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.registerCache) to that cache
 * index file in the app's files folder.
 */
public class AudioCacheSaver extends IntentService {
	private static final String PREFIX = "com.fenvanix.texasusa.AudioCacheSaver";
	static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
	static final String BROADCAST_SAVED = PREFIX + ".broadcast.SAVED";
	static final String BROADCAST_CANCELLED = PREFIX + ".broadcast.CANCELLED";
	static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.fenvanix.texasusa.extra.FILENAME";
	static final String EXTRA_ERROR_MESSAGE = "com.fenvanix.texasusa.extra.ERROR_MESSAGE";

	private final CancelMarks cancelMarks = new CancelMarks();

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The notification of the cache's foreground workers (they are started as foreground services). */
	static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_saver_notification, notification(this));
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelMarks.add(intent.getStringExtra(EXTRA_FILENAME));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String file = intent.getStringExtra(EXTRA_FILENAME);
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelMarks.remove(file);
			return;
		}
		if (cancelMarks.has(file)) {
			broadcast(BROADCAST_CANCELLED, intent, null);
			return;
		}
		AudioCacheMap map = AudioCacheService.getCache(file);
		if (map == null) {
			broadcast(BROADCAST_ERROR, intent, "No cache registered for " + file);
			return;
		}
		try {
			map.save(getFileStreamPath(file));
			broadcast(BROADCAST_SAVED, intent, null);
		} catch (IOException e) {
			broadcast(BROADCAST_ERROR, intent, e.toString());
		}
	}

	private void broadcast(String action, Intent request, String message) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		if (message != null) {
			intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
