package com.fenvanix.texasusa;

import android.widget.Toast;

final class Radio110973$18 implements Runnable {

    final Radio110973 radio;

    Radio110973$18(Radio110973 radio1) {
        radio = radio1;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Closes dialog 3 first. The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1)
            .show();
    }
}
