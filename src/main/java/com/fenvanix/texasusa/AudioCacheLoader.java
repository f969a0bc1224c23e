/*
 * Service handler that turns a cache index file name into a registered cache map and reports each
 * outcome by broadcast. It sends ERROR for a blank name or an unreadable file, FILE_NOT_FOUND when
 * the file is missing, and LOADED on success.
 */
package com.fenvanix.texasusa;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache index file FILENAME from the app's files folder and registers the map under
 * that name (AudioCacheService.registerCache) before broadcasting LOADED.
 */
public class AudioCacheLoader extends CancellableService {
	private static final String PREFIX = "com.fenvanix.texasusa.AudioCacheLoader";
	static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
	static final String BROADCAST_LOADED = PREFIX + ".broadcast.LOADED";
	static final String BROADCAST_FILE_NOT_FOUND = PREFIX + ".broadcast.FILE_NOT_FOUND";
	static final String BROADCAST_CANCELLED = PREFIX + ".broadcast.CANCELLED";
	static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.fenvanix.texasusa.extra.FILENAME";

	public AudioCacheLoader() {
		super("AudioCacheLoader", ACTION_CANCEL, BROADCAST_CANCELLED, EXTRA_FILENAME, 0);
	}

	@Override
	void handle(Intent intent, String file) {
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
			// A parse failure arrives as IOException, so bad JSON also ends in ERROR, carrying the
			// exception text.
			map = AudioCacheMap.load(indexFile);
		} catch (IOException e) {
			broadcast(BROADCAST_ERROR, intent, e.toString());
			return;
		}
		// Checked after reading, so a CANCEL during the read still wins.
		if (cancelled(intent, file)) return;
		// Registration comes before LOADED, so a receiver of that broadcast can already fetch the
		// map with getCache.
		AudioCacheService.registerCache(file, map);
		broadcast(BROADCAST_LOADED, intent, null);
	}
}
