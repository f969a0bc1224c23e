/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.fenvanix.texasusa;

import android.widget.Toast;

final class Radio110950$18 implements Runnable {

	final Radio110950 radio;

	Radio110950$18(Radio110950 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
