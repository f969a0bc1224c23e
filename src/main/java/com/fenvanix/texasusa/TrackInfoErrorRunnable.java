/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.fenvanix.texasusa;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio110936 radio;
	TrackInfoErrorRunnable(Radio110936 radio) {
		this.radio = radio;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
