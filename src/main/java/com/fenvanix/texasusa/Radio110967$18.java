/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.fenvanix.texasusa;

import android.widget.Toast;

final class Radio110967$18 implements Runnable {
  final Radio110967 outer;

  Radio110967$18(Radio110967 outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
