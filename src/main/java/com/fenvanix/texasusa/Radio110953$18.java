package com.fenvanix.texasusa;

import android.widget.Toast;

final class Radio110953$18 implements Runnable
{
  final Radio110953 radio;

  Radio110953$18(Radio110953 local)
  {
    radio = local;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    // Dialog 3 is removed first. Duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
