/*
 * Service handler that writes the in-memory map registered under a file name to the index file of
 * that name, broadcasting SAVED or ERROR.
 */
package com.fenvanix.texasusa;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.registerCache) to that cache
 * index file in the app's files folder.
 */
public class AudioCacheSaver extends CancellableService {
	private static final String PREFIX = "com.fenvanix.texasusa.AudioCacheSaver";
	static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
	static final String BROADCAST_SAVED = PREFIX + ".broadcast.SAVED";
	static final String BROADCAST_CANCELLED = PREFIX + ".broadcast.CANCELLED";
	static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.fenvanix.texasusa.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver", ACTION_CANCEL, BROADCAST_CANCELLED, EXTRA_FILENAME,
				R.id.audio_cache_saver_notification);
	}

	@Override
	void handle(Intent intent, String file) {
		// Cancellation is checked before any work, so a cancelled request writes nothing.
		if (cancelled(intent, file)) return;
		AudioCacheMap map = AudioCacheService.getCache(file);
		// Only registered maps are saved; an unregistered name ends in ERROR and leaves the file
		// untouched.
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
}
