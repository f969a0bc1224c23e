/*
 * Removes dialog 3 and shows a long toast saying track info could not be got; Radio110934$15 runs
 * it on an error.
 */
package com.fenvanix.texasusa;

import android.widget.Toast;

final class Radio110934$18 implements Runnable {
    final Radio110934 owner;

    Radio110934$18(Radio110934 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
