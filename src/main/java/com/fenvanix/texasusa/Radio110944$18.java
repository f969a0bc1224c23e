/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * radio as its Context.
 */
package com.fenvanix.texasusa;

import android.widget.Toast;

final class Radio110944$18 implements Runnable {
	final Radio110944 radio;

	Radio110944$18(Radio110944 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
