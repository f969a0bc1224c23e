/*
 * Runnable reporting that track info could not be obtained; it opens no dialog 2 and leaves the
 * outer activity's info fields untouched.
 */
package com.fenvanix.texasusa;

import android.widget.Toast;

final class Radio110948$18
        implements Runnable {

    final Radio110948 outer;


    Radio110948$18(Radio110948 radio) {
        outer = radio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Closes dialog 3 and shows a long toast.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
