/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * obtained.
 */
package com.fenvanix.texasusa;

import android.widget.Toast;

final class Radio110965$18 implements Runnable {

	Radio110965$18(final com.fenvanix.texasusa.Radio110965 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final com.fenvanix.texasusa.Radio110965 owner;
}
