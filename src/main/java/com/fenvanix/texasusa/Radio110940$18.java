/*
 * Runnable that dismisses dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.fenvanix.texasusa;

import android.widget.Toast;

final class Radio110940$18 implements Runnable {

	Radio110940$18(Radio110940 aRadio) {
		radio = aRadio;
	}
	
	@Override
	public final void run() {
    	
    	radio.removeDialog(3);
    	Toast.makeText(radio,
    			       R.string.unable_to_get_track_info,
    			       Toast.LENGTH_LONG).show();
	}
	
	private final Radio110940 radio;
}
