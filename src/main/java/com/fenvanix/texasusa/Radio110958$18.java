/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched; it
 * leaves the pending state unchanged.
 */
package com.fenvanix.texasusa;

final class Radio110958$18 implements Runnable {
	final Radio110958 radio;
	Radio110958$18 (Radio110958 radio) {
		this.radio = radio;
	}
	@Override
	public final void run () {
		radio.removeDialog(3);
		android.widget.Toast.makeText(radio,
		                              R.string.unable_to_get_track_info,
		                              android.widget.Toast.LENGTH_LONG
		                             ).show();
	}
}
