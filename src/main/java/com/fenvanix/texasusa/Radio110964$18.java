package com.fenvanix.texasusa;

import android.widget.Toast;

final class Radio110964$18 implements Runnable {
	final Radio110964 owner;

	Radio110964$18(Radio110964 owner) {
		this.owner = owner;
	}

	/*
	 * Removes the dialog and tells the user that the track info
	 * could not be retrieved.
	 */
	@Override
	public final void run() {
		// Dialog 3 is removed first so that the toast is not left showing behind it.
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
