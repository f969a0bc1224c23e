/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.fenvanix.texasusa;

import android.widget.Toast;

final class Radio110972$18 implements Runnable
{
	final Radio110972 radio;

	Radio110972$18(Radio110972 radio)
	{
		super();

		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio,
						R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
