package com.fenvanix.texasusa;

final class Radio110969TrackInfoFallback implements Runnable {

	final AudioItem item;
	final Radio110969 activity;
	
	Radio110969TrackInfoFallback(Radio110969 main, AudioItem actualItem) {
		activity = main;
		item = actualItem;
	}
	
	public final void run() {
		// Gives the same result as a TrackInfoCallback with null info, except that
		// the dialog's scroll is reset before the fields are set.
		activity.removeDialog(3);	// track info loading dialog
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
    	activity.trackInfoArtist = "";
    	activity.trackInfoAlbum = "";
    	activity.trackInfoYear = "";
    	activity.trackInfoShoutcast = "";
    	activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);	// track info dialog
	}
	
}
