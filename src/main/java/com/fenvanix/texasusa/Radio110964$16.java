package com.fenvanix.texasusa;

final class Radio110964$16 implements TrackInfoCallback {
	final Radio110964 owner;
	final AudioItem item;

	Radio110964$16(Radio110964 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Fills in the track info fields and shows the track info dialog.
	 * 
	 * @param info the track info, or null if none was found.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.stopProgressDialog();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			// No additional information available for the Track Info dialog.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared on this path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// setPlayingInfo runs only after every track info field has been assigned.
		owner.setPlayingInfo();
		owner.showingTrackInfo = true;
		owner.stopAutoScroller();
		owner.showDialog(2);
	}

}
