package com.fenvanix.texasusa;

/**
 * Callback that shows the track info dialog for an {@link AudioItem},
 * using the received {@link TrackInfo} when there is one.
 */
final class Radio110970$16 implements TrackInfoCallback {

	Radio110970$16(Radio110970 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
        // Update the dialog field values
        outer.clearPendingInfo();
        // Title and description always come from the item, never from trackInfo.
        outer.trackInfoTitle = item.title;
        if ( trackInfo != null ) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            // Without track info the fields are set to empty strings, so values from an earlier
            // track are not shown.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";            
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        // Prepared only after the fields are assigned and the views updated.
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
	}

    /** The radio instance this listener belongs to. */
    final Radio110970 outer;
    
    /** The {@link AudioItem} for which the info is to be retrieved. */
    final AudioItem item;

}
