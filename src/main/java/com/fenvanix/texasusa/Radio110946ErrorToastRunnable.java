/*
 * The toast uses outer as its Context and shows the unable_to_get_track_info string for
 * Toast.LENGTH_LONG.
 */
package com.fenvanix.texasusa;

import android.widget.Toast;

/**
 * Replaces dialog 3 with a toast.
 */
final class Radio110946ErrorToastRunnable implements Runnable {
	Radio110946ErrorToastRunnable(Radio110946 radio) {
		outer = radio;
	}

	final Radio110946 outer;

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
