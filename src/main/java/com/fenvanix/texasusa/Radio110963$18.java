package com.fenvanix.texasusa;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be fetched.
 */
final class Radio110963$18 implements Runnable {
    final Radio110963 radio;

    Radio110963$18(Radio110963 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast is shown.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
