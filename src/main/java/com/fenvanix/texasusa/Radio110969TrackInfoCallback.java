/*
 * Copies fetched track info, plus the item's title and description, into the activity's track info
 * fields, then opens the track info dialog in place of the loading dialog.
 */
package com.fenvanix.texasusa;

final class Radio110969TrackInfoCallback implements TrackInfoCallback {
	
	final AudioItem item;
	final Radio110969 activity;
	
	Radio110969TrackInfoCallback(Radio110969 main, AudioItem actualItem) {
		activity = main;
		item = actualItem;
	}
	
	public final void onTrackInfo(TrackInfo info) {
    	activity.removeDialog(3);	// track info loading dialog
        // Clearing the task and pending item marks the lookup as finished on the activity.
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
    	if (info != null) {
    		activity.trackInfoArtist = info.artist;
    		activity.trackInfoAlbum = info.album;
    		activity.trackInfoYear = info.year;
    	} else {
    		activity.trackInfoArtist = "";
    		activity.trackInfoAlbum = "";
    		activity.trackInfoYear = "";
    	}
    	activity.trackInfoShoutcast = "";
    	activity.trackInfoDescription = item.description;
    	// All fields are set before the dialog is shown.
		activity.showingTrackInfo = true;
		activity.trackInfoScrollY = 0;
		activity.showDialog(2);	// track info dialog
	}
}
