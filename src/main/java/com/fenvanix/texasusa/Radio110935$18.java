/*
 * Closes dialog 3 and shows the unable_to_get_track_info string in a long toast; $15 runs it on
 * error.
 */
package com.fenvanix.texasusa;

import android.widget.Toast;

final class Radio110935$18 implements Runnable
{
	final Radio110935 outer;
	
	Radio110935$18(Radio110935 outer)
	{
		super();
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
