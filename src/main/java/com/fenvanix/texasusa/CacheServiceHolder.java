/*
 * Declares the operations a client calls on the audio cache service. Apart from loading or
 * selecting a whole cache file, every call names a single track by its key, the track's address as
 * Playlist.getUri gives it. It offers queueing, starting and cancelling downloads, deleting the
 * cached file, and reading or setting an entry's state.
 */
package com.fenvanix.texasusa;

import android.app.PendingIntent;

/**
 * What clients of the audio cache service call on it.
 */
public interface CacheServiceHolder {
	/** Merges the given cache file into the current cache. */
	void loadCache(String filename);

	/** Makes the given cache file the current cache. */
	void selectCache(String filename);

	boolean enqueueDownload(String key);

	boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	void cancelDownload(String key);

	boolean deleteCachedFile(String key);

	CacheItem getCacheItem(String key);

	boolean hasItem(String key);

	void setItemStatus(String key, CacheItem.CacheState state);

	void setItemDownloaded(String key, boolean isDownloaded);

	boolean isCached(String key);

	String getItemPath(String key);
}
