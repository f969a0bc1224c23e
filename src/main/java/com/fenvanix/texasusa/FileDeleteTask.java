/*
 * Deletes the given paths on a background thread, then reports on the main thread whether none of
 * them still exists.
 */
package com.fenvanix.texasusa;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells the callback on the main thread whether all are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteCallback {
		void onComplete(boolean isSuccess);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean isSuccess = true;
		for (String path : paths) {
			File file = new File(path);
			// A file that is already gone counts as deleted. Only a file still present after
			// delete() fails the batch, and the loop goes on through the remaining paths either
			// way.
			if (!file.delete() && file.exists()) {
				isSuccess = false;
			}
		}
		return isSuccess;
	}

	@Override
	protected void onPostExecute(Boolean isSuccess) {
		// A null callback is allowed; the result is then dropped.
		if (callback != null) {
			callback.onComplete(isSuccess);
		}
	}
}
