/*
 * Dismisses dialog 3 on the owner and shows a long toast saying the track information could not be
 * fetched.
 */
package com.fenvanix.texasusa;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Radio110945 owner;
	
	TrackInfoErrorTask(Radio110945 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(
			owner,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();
	}
}
