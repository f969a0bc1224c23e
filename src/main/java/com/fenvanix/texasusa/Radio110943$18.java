/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched; no track fields
 * are set.
 */
package com.fenvanix.texasusa;

import android.widget.Toast;

final class Radio110943$18 implements Runnable {
    final Radio110943 activity;

    Radio110943$18(Radio110943 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
