/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.fenvanix.texasusa;

import android.widget.Toast;

final class Radio110961$18 implements Runnable
{
	final Radio110961 radio;
	
	Radio110961$18(Radio110961 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
