/*
 * Holds one audio-cache entry: a track's state, its file path and whether that file is complete,
 * with copy() to take a snapshot of all four fields.
 */
package com.fenvanix.texasusa;

/**
 * One entry of the audio cache: the state of a track and where its cached file is.
 */
public class CacheItem {
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/** The cache every screen selects: playback and the playlist rows read it. */
	static final String SHARED_CACHE = "audio_cache.dat";

	/**
	 * NONE until the cache moves the entry through queueing, downloading or playback.
	 */
	public CacheState state = CacheState.NONE;
	/** The path of the cached file, empty until one is chosen. */
	public String fileName = "";
	/** Whether the file at fileName is complete. */
	public boolean downloaded;
	public int progress;

	/** A fresh item for a key the cache doesn't hold. */
	public static CacheItem empty() {
		return new CacheItem();
	}

	/**
	 * Copies field by field, so a change to the copy leaves this item as it was; fileName is an
	 * immutable String, so sharing the reference is enough.
	 */
	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.state = state;
		item.fileName = fileName;
		item.downloaded = downloaded;
		item.progress = progress;
		return item;
	}
}
