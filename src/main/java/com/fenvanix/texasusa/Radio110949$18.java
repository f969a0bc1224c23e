/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, leaving the info
 * fields unchanged.
 */
package com.fenvanix.texasusa;

import android.widget.Toast;

final class Radio110949$18 implements Runnable {
    final Radio110949 radio;
    
    Radio110949$18(final Radio110949 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
