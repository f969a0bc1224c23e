/*
 * Runs on the UI thread after a failed stream-info lookup: removes dialog 3, then shows a long
 * toast saying track info is unavailable.
 */
package com.fenvanix.texasusa;

import android.widget.Toast;

final class Radio110939$18 implements Runnable {
    final Radio110939 radio;
    
    Radio110939$18(final Radio110939 radio) {
        super();
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // This runs after the progress dialog is removed.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
