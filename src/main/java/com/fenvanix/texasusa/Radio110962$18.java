package com.fenvanix.texasusa;

import android.widget.Toast;

final class Radio110962$18 implements Runnable
{
    final Radio110962 radio;
    
    Radio110962$18(final Radio110962 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Dialog 3 is removed first so it does not stay on screen.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
