/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.fenvanix.texasusa;

import android.widget.Toast;

	final class Radio110933$18 implements Runnable {

		@Override
		public final void run() {
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
    	final Radio110933 radio;

    	Radio110933$18(Radio110933 radio)
    	{
    		this.radio = radio;
    	}
    }
