/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info text,
 * using the radio as the Context.
 */
package com.fenvanix.texasusa;

import android.widget.Toast;

final class Radio110956$18 implements Runnable {
	final Radio110956 radio;
	Radio110956$18(Radio110956 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
	} //End method
}
