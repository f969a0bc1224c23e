package com.fenvanix.texasusa;

import android.widget.Toast;

final class Radio110954$18 implements Runnable {

	Radio110954$18(Radio110954 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// Dialog 3 is removed first. Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio110954 radio;
}
