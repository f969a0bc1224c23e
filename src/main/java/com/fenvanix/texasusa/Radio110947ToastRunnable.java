/*
 * Removes the radio's dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.fenvanix.texasusa;

import android.widget.Toast;

final class Radio110947ToastRunnable implements Runnable {
    
    final Radio110947 radio;
    
    Radio110947ToastRunnable(final Radio110947 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
}
