package com.fenvanix.texasusa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache index file FILENAME from the app's files folder and registers the map under
 * that name (AudioCacheService.registerCache) before broadcasting LOADED.
 */
public class AudioCacheLoader extends IntentService {
	private static final String PREFIX = "com.fenvanix.texasusa.AudioCacheLoader";
	static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
	static final String BROADCAST_LOADED = PREFIX + ".broadcast.LOADED";
	static final String BROADCAST_FILE_NOT_FOUND = PREFIX + ".broadcast.FILE_NOT_FOUND";
	static final String BROADCAST_CANCELLED = PREFIX + ".broadcast.CANCELLED";
	static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.fenvanix.texasusa.extra.FILENAME";
	static final String EXTRA_ERROR_MESSAGE = "com.fenvanix.texasusa.extra.ERROR_MESSAGE";

	private final CancelMarks cancelMarks = new CancelMarks();

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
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
		if (file == null || file.length() <= 0) {
			broadcast(BROADCAST_ERROR, intent, "No cache file named");
			return;
		}
		File indexFile = getFileStreamPath(file);
		if (!indexFile.exists()) {
			broadcast(BROADCAST_FILE_NOT_FOUND, intent, null);
			return;
		}
		AudioCacheMap map;
		try {
			map = AudioCacheMap.load(indexFile);
		} catch (IOException e) {
			broadcast(BROADCAST_ERROR, intent, e.toString());
			return;
		}
		// Checked after reading too, so a CANCEL during the read still wins.
		if (cancelMarks.has(file)) {
			broadcast(BROADCAST_CANCELLED, intent, null);
			return;
		}
		AudioCacheService.registerCache(file, map);
		broadcast(BROADCAST_LOADED, intent, null);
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
