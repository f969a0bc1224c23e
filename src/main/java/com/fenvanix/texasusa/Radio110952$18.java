/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.fenvanix.texasusa;

import android.widget.Toast;

final class Radio110952$18 implements Runnable
{
	final Radio110952 owner;

	Radio110952$18(Radio110952 owner) {this.owner = owner;}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
