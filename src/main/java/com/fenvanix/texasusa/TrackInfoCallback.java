/*
 * Called on the main thread from TrackInfoTask.onPostExecute with the tags that readTags read.
 */
package com.fenvanix.texasusa;

/**
 * Gets a file's tags, or null when they could not be read.
 */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
