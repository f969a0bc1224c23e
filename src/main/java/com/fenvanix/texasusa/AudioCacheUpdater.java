/*
 * Service handler for SET_DOWNLOADED requests, cancellable per track key. It finds the cache map
 * for the named index file, whether registered, loaded from disk or new. It then marks the key
 * downloaded at the given path and saves the whole map back, broadcasting SAVED or ERROR.
 */
package com.fenvanix.texasusa;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache index file that is not the service's current cache:
 * in its registered map if there is one, and in the file.
 */
public class AudioCacheUpdater extends CancellableService {
	private static final String PREFIX = "com.fenvanix.texasusa.AudioCacheUpdater";
	static final String ACTION_SET_DOWNLOADED = PREFIX + ".action.SET_DOWNLOADED";
	static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
	static final String BROADCAST_SAVED = PREFIX + ".broadcast.SAVED";
	static final String BROADCAST_CANCELLED = PREFIX + ".broadcast.CANCELLED";
	static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";

	static final String EXTRA_AUDIO_CACHE_FILENAME = "com.fenvanix.texasusa.extra.AUDIO_CACHE_FILENAME";
	static final String EXTRA_KEY = "com.fenvanix.texasusa.extra.KEY";
	static final String EXTRA_PATH = "com.fenvanix.texasusa.extra.PATH";

	public AudioCacheUpdater() {
		// The track key is the id that cancellation is matched against.
		super("AudioCacheUpdater", ACTION_CANCEL, BROADCAST_CANCELLED, EXTRA_KEY,
				R.id.audio_cache_updater_notification);
	}

	@Override
	void handle(Intent intent, String key) {
		String file = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String path = intent.getStringExtra(EXTRA_PATH);
		// The action must match and all three strings must be non-empty; anything else is rejected
		// before cancellation is checked.
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()) || file == null || file.length() <= 0
				|| key == null || key.length() <= 0 || path == null || path.length() <= 0) {
			broadcast(BROADCAST_ERROR, intent, "Bad update request");
			return;
		}
		if (cancelled(intent, key)) return;
		try {
			File indexFile = getFileStreamPath(file);
			AudioCacheMap map = AudioCacheService.getCache(file);
			if (map == null) {
				// With no registered map the change reaches only the file, and a missing file
				// starts a fresh map.
				map = indexFile.exists() ? AudioCacheMap.load(indexFile) : new AudioCacheMap(null);
			}
			// setPath comes first because a path change clears the downloaded flag; setting the
			// flag afterwards leaves it true.
			map.setPath(key, path);
			map.setDownloaded(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			map.save(indexFile);
			broadcast(BROADCAST_SAVED, intent, null);
		} catch (IOException e) {
			broadcast(BROADCAST_ERROR, intent, e.toString());
		}
	}
}
