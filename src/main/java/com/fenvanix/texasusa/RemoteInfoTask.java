/*
 * Reads the tags of a remote audio file on a background thread through readTags, then delivers
 * them in the shape of whichever listener or callback the constructor got.
 */
package com.fenvanix.texasusa;

/**
 * Reads the tags of a remote audio file (execute(url)).
 */
public class RemoteInfoTask extends TrackInfoTask<String> {
	public RemoteInfoTask(TrackInfoCallback callback) {
		super(callback);
	}

	/** Gets StreamInfo.empty() when done: this listener shows no tags */
	public RemoteInfoTask(TrackInfoTask.Listener listener) {
		super(listener);
	}

	@Override
	protected Object doInBackground(String... urls) {
		// Only the first URL is read, and a file whose tags cannot be read yields null.
		return readTags(urls[0]);
	}

	public RemoteInfoTask(TrackInfoTask.Callback callback) {
		super(tagsTo(callback));
	}
}
