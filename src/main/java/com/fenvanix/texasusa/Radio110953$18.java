/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.fenvanix.texasusa;

import android.widget.Toast;

final class Radio110953$18 implements Runnable
{
  final Radio110953 radio;

  Radio110953$18(Radio110953 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
