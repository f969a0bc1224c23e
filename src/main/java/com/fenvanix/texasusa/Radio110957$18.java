/*
 * Runnable on the outer activity that removes dialog 3 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.fenvanix.texasusa;

import android.widget.Toast;

final class Radio110957$18 implements Runnable {
    final Radio110957 outer;

    Radio110957$18(Radio110957 radio) {
        this.outer = radio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 is gone before the message appears.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
