package com.fenvanix.texasusa;

/**
 * Shows the track info dialog with only the item's title and description. All other fields are
 * blank.
 */
final class Radio110970$17 implements Runnable {

	Radio110970$17(Radio110970 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
        // Update the dialog field values
        Radio110970.clearTrackInfoViews(outer);
        // Unlike the TrackInfoCallback, here the dialog is prepared before the fields are
        // assigned.
        Radio110970.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = ""; 
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio110970.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}

    /** The radio instance this runnable belongs to. */
    final Radio110970 outer;
    
    /** The {@link AudioItem} for which the info is to be retrieved. */
    final AudioItem item;

}
