/*
 * Once track info for an item arrives, closes dialog 3 and clears the activity's track-info state.
 * It fills title and description from the item, and artist, album and year from the result, or
 * empty strings when the result is null. It then refreshes the view, sets showingTrackInfo, and
 * prepares and shows dialog 2.
 */
package com.fenvanix.texasusa;

final class Radio110937$16 implements TrackInfoCallback {
	final Radio110937 radio;
	final AudioItem item;

	Radio110937$16(final Radio110937 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		Radio110937.clearTrackInfoState(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		}
		else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		
		Radio110937.refreshTrackInfoView(this.radio);
		this.radio.showingTrackInfo = true;
		
		Radio110937.prepareTrackInfoDialog(this.radio);
		this.radio.showDialog(2);
	}
}
