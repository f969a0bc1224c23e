/*
 * Names each outcome of loading, expanding and saving a playlist. Radio110945 rebuilds these from
 * status strings with valueOf, so renaming a constant breaks that lookup.
 */
package com.fenvanix.texasusa;

/**
 * The stage a PlaylistManager is at, kept in its SharedPreferences and sent with its broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
