/*
 * Background tag reader for one asset file. execute passes the descriptor, doInBackground hands it
 * to the inherited readTags, and the constructors choose how the result is delivered.
 */
package com.fenvanix.texasusa;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of an asset file (execute(fd)); the task closes the descriptor.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	public AssetInfoTask(TrackInfoCallback callback) {
		super(callback);
	}

	/** Gets StreamInfo.empty() when done: this listener shows no tags */
	public AssetInfoTask(TrackInfoTask.Listener listener) {
		super(listener);
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... fds) {
		// Only the first descriptor is read.
		return readTags(fds[0]);
	}

	public AssetInfoTask(TrackInfoTask.Callback callback) {
		super(tagsTo(callback));
	}
}
