package com.fenvanix.texasusa;

import android.widget.Toast;

final class Radio110956$18 implements Runnable {
	final Radio110956 this$0;
	Radio110956$18(Radio110956 radio110956) {
		super();
		this.this$0 = radio110956;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed before the failure toast is shown.
		this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
	} //End method
}
