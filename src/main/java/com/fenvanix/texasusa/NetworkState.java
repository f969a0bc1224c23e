package com.fenvanix.texasusa;

import android.os.Environment;

/** What the network settings allow the offline cache to do. */
public class NetworkState {
	/** The app has no Wi-Fi-only setting, so cached files may be used on any network. */
	public static boolean isCellularAllowed() {
		return true;
	}

	/** Queued downloads may start whenever the cache syncs. */
	public static boolean isDownloadAllowed() {
		return true;
	}

	/** Whether the network can be reached; the cache asks before it downloads or deletes. */
	public static boolean isConnected() {
		return true;
	}

	/** Whether the external storage that holds the cached files is mounted. */
	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
