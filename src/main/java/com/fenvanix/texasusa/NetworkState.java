/*
 * Answers the cache's questions about what the network and storage allow. The two settings always
 * return true, and the other two ask the system. isConnected relies on context having been set and
 * returns false until it is.
 */
package com.fenvanix.texasusa;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/** What the network settings allow the offline cache to do. */
public class NetworkState {
	/** The application context the cache service hands on when it starts. */
	static Context context;

	/** The app has no Wi-Fi-only setting, so cached files may be used on any network. */
	public static boolean isCellularAllowed() {
		return true;
	}

	/** Queued downloads may start whenever the cache syncs. */
	public static boolean isDownloadAllowed() {
		return true;
	}

	/** Whether the device has a connected network; the cache asks before it downloads or deletes. */
	public static boolean isConnected() {
		// Without a context, or without a connectivity service, the check falls through to false.
		ConnectivityManager manager = context != null
				? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
		NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
		// A network that exists but is still connecting counts as not connected.
		return network != null && network.isConnected();
	}

	/** Whether the external storage that holds the cached files is mounted. */
	public static boolean isExternalStorageAvailable() {
		// A read-only mount is a different state, so it returns false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
