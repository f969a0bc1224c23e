/*
 * Runnable posted through runOnUiThread by Radio110951$15.onError; it closes dialog 3 and shows a
 * long toast.
 */
package com.fenvanix.texasusa;

import android.widget.Toast;

final class Radio110951$18 implements Runnable
{
    final Radio110951 radio;

    Radio110951$18( final Radio110951 radio )
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog( 3 );
        Toast.makeText( radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
