package com.fenvanix.texasusa;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable{
    final Radio110966 radio;

    TrackInfoErrorRunnable(Radio110966 radio1){
        radio = radio1;
    }

    @Override
    public final void run(){
        radio.removeDialog(3);
        // The 1 here is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
