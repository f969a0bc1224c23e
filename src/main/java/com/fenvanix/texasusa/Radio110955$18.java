/*
 * Runnable holding the Radio110955 activity, which serves both as the owner of dialog 3 and as the
 * Context for the toast.
 */
package com.fenvanix.texasusa;

import android.widget.Toast;

final class Radio110955$18
    implements Runnable
{

    Radio110955$18(Radio110955 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Closes dialog 3 and shows the message.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio110955 outer;
}
