/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.fenvanix.texasusa;

import android.widget.Toast;

final class Radio110968$18 implements Runnable {
	final Radio110968 owner;

	Radio110968$18( Radio110968 owner ) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog( 3 );
		Toast.makeText(
				owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG ).show();
	}
}
