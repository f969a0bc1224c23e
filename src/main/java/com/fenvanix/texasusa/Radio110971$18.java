/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched;
 * ShowTrackInfoListener posts it on the UI thread after an error.
 */
package com.fenvanix.texasusa;

import android.widget.Toast;

final class Radio110971$18 implements Runnable
{
    Radio110971$18(Radio110971 radio) {
        outer = radio;
    }

    @Override
    public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    private final Radio110971 outer;
}
