/*
 * Runnable on the radio activity that closes dialog 3 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.fenvanix.texasusa;

import android.widget.Toast;

final class Radio110970$18 implements Runnable {

	Radio110970$18(Radio110970 radio) {
		outer = radio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

    /** The radio instance this runnable belongs to. */
    final Radio110970 outer;

}
