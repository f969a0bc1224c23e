/*
 * Runnable for when track info could not be retrieved: it dismisses the outer activity's dialog 3
 * and shows the unable_to_get_track_info string as a long toast.
 */
package com.fenvanix.texasusa;

import android.widget.Toast;

final class Radio110959$18
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is removed first, then the toast shows.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio110959$18(Radio110959 outer)
    {
        this.outer = outer;
    }

    final Radio110959 outer;
}
