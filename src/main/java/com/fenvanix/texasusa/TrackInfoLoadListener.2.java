/*
 * When track info arrives, dismisses dialog 3, resets the owner's track info state and takes title
 * and description from the item. Artist, album and year come from the result, or are blank when it
 * is null. It then prepares the info, marks it shown, refreshes the refresh item and shows dialog
 * 2.
 */
package com.fenvanix.texasusa;

final class TrackInfoLoadListener implements TrackInfoCallback {

	final Radio110945 owner;
	final AudioItem item;
	
	TrackInfoLoadListener(Radio110945 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfoState();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfo();
		owner.showingTrackInfo = true;
		owner.updateRefreshItemState();
		owner.showDialog(2);
	}
}
