/*
 * Closes dialog 3 and shows a long toast saying track info is unavailable; it touches the UI, so
 * it is posted with runOnUiThread.
 */
package com.fenvanix.texasusa;

import android.widget.Toast;

final class Radio110937$18 implements Runnable {
	final Radio110937 radio;

	Radio110937$18(final Radio110937 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
