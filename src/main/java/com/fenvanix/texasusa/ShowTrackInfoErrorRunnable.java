/*
 * Runnable that removes dialog 3 from Radio110938 and shows a long toast reporting that track info
 * could not be fetched.
 */
package com.fenvanix.texasusa;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable
{
    final Radio110938 radio;

    ShowTrackInfoErrorRunnable(Radio110938 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
