/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.fenvanix.texasusa;

import android.widget.Toast;

final class Radio110942$18 implements Runnable {
  final Radio110942 radio;

  Radio110942$18(Radio110942 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
