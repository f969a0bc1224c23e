package com.fenvanix.texasusa;

import android.widget.Toast;

final class Radio110951$18 implements Runnable
{
    final Radio110951 radio;

    Radio110951$18( final Radio110951 radio1 )
    {
        radio = radio1;
    }

    @Override
    public final void run()
    {
        radio.removeDialog( 3 );
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText( radio, R.string.unable_to_get_track_info, 1 ).show();
    }
}
