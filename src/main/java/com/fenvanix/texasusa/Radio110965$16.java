/*
 * Callback that fills the owner's track-info fields for an item, using the received artist, album
 * and year or blanks when none arrive. It clears the shoutcast field, refreshes the views, hides
 * the progress indicator and then replaces the owner's dialog 3 with dialog 2.
 */
package com.fenvanix.texasusa;

final class Radio110965$16 implements TrackInfoCallback {

	Radio110965$16(final com.fenvanix.texasusa.Radio110965 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		Radio110965.resetTrackInfoState(owner);
		owner.trackInfoTitle = item.title;
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio110965.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Radio110965.hideTrackInfoProgress(owner);
		owner.showDialog(2);
	}

	final com.fenvanix.texasusa.Radio110965 owner;
	final AudioItem item;
}
