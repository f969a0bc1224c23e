package com.fenvanix.texasusa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache index file that is not the service's current cache:
 * in its registered map if there is one, and in the file.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String PREFIX = "com.fenvanix.texasusa.AudioCacheUpdater";
	static final String ACTION_SET_DOWNLOADED = PREFIX + ".action.SET_DOWNLOADED";
	static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
	static final String BROADCAST_SAVED = PREFIX + ".broadcast.SAVED";
	static final String BROADCAST_CANCELLED = PREFIX + ".broadcast.CANCELLED";
	static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";

	static final String EXTRA_AUDIO_CACHE_FILENAME = "com.fenvanix.texasusa.extra.AUDIO_CACHE_FILENAME";
	static final String EXTRA_KEY = "com.fenvanix.texasusa.extra.KEY";
	static final String EXTRA_PATH = "com.fenvanix.texasusa.extra.PATH";
	static final String EXTRA_ERROR_MESSAGE = "com.fenvanix.texasusa.extra.ERROR_MESSAGE";

	/** Keys with a CANCEL pending. */
	private final CancelMarks cancelMarks = new CancelMarks();

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelMarks.add(intent.getStringExtra(EXTRA_KEY));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String key = intent.getStringExtra(EXTRA_KEY);
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelMarks.remove(key);
			return;
		}
		String file = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String path = intent.getStringExtra(EXTRA_PATH);
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()) || file == null || file.length() <= 0
				|| key == null || key.length() <= 0 || path == null || path.length() <= 0) {
			broadcast(BROADCAST_ERROR, intent, "Bad update request");
			return;
		}
		if (cancelMarks.has(key)) {
			broadcast(BROADCAST_CANCELLED, intent, null);
			return;
		}
		try {
			File indexFile = getFileStreamPath(file);
			AudioCacheMap map = AudioCacheService.getCache(file);
			if (map == null) {
				map = indexFile.exists() ? AudioCacheMap.load(indexFile) : new AudioCacheMap(null);
			}
			map.setPath(key, path);
			map.setDownloaded(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			map.save(indexFile);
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
