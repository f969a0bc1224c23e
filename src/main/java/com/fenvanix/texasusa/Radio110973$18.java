/*
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.fenvanix.texasusa;

import android.widget.Toast;

final class Radio110973$18 implements Runnable {

    final Radio110973 radio;

    Radio110973$18(Radio110973 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Closes dialog 3 first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
    }
}
