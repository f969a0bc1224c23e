/*
 * Removes dialog 3 and shows a long toast using the unable_to_get_track_info string.
 */
package com.fenvanix.texasusa;

import android.widget.Toast;

final class Radio110960$18 implements Runnable
{
    final Radio110960 owner;
    
    Radio110960$18(final Radio110960 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
