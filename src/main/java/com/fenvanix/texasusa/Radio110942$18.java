package com.fenvanix.texasusa;

import android.widget.Toast;

final class Radio110942$18 implements Runnable {
  final /* synthetic */ Radio110942 this$0;

  Radio110942$18(Radio110942 this$0) {
    this.this$0 = this$0;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
