package com.fenvanix.texasusa;

import android.widget.Toast;

// Removes the loading dialog and tells the user that no track info could be fetched.
final class Radio110969TrackInfoErrorTask implements Runnable {
	
	final Radio110969 activity;
	
	Radio110969TrackInfoErrorTask(Radio110969 main) {
		activity = main;
	}
	
	public final void run() {
		// showingTrackInfo is left unchanged because no track info dialog is shown.
		activity.removeDialog(3);	// track info loading dialog
		// no track info dialog, so display the failure message via a toast
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
