package com.fenvanix.texasusa;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be fetched.
 */
final class Radio110963$18 implements Runnable {
    final Radio110963 this$0;

    Radio110963$18(Radio110963 radio) {
        this$0 = radio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast is shown.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
