package com.fenvanix.texasusa;

import android.widget.Toast;

final class Radio110939$18 implements Runnable {
    final Radio110939 this$0;
    
    Radio110939$18(final Radio110939 this$0) {
        super();
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. This runs after the progress dialog is removed.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
