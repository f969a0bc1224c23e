/*
 * Has one callback that receives a cache entry's key and its new CacheState.
 */
package com.fenvanix.texasusa;

/**
 * Told when the state of a cache entry changes.
 */
public interface StatusListener {
	void onStatusChanged(String key, CacheItem.CacheState state);
}
