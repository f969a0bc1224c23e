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
        Radio110969.resetTrackInfoViews(activity);
        // Title and description always come from the item; only artist, album and year come from
        // info.
        activity.trackInfoTitle = item.title;
    	if (info != null) {
    		activity.trackInfoArtist = info.artist;
    		activity.trackInfoAlbum = info.album;
    		activity.trackInfoYear = info.year;
    	} else {
    		// A null info clears these fields, so values from an earlier track are not shown.
    		activity.trackInfoArtist = "";
    		activity.trackInfoAlbum = "";
    		activity.trackInfoYear = "";
    	}
    	activity.trackInfoShoutcast = "";
    	activity.trackInfoDescription = item.description;
    	// All fields are set before the views are refreshed and the dialog is shown.
    	Radio110969.refreshTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Radio110969.prepareTrackInfoDialog(activity);
		activity.showDialog(2);	// track info dialog
	}
}
