/*
 * Closes dialog 3 and resets the stream info to empty. It fills the track fields from the item's
 * title and description plus the TrackInfo's artist, album and year, using empty strings when
 * trackInfo is null. Finally it opens dialog 2 scrolled to the top.
 */
package com.fenvanix.texasusa;

final class TrackInfoLoadListener implements TrackInfoCallback {
	final Radio110936 radio;
	final AudioItem item;
	TrackInfoLoadListener(Radio110936 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.setTrackInfo(item, StreamInfo.empty());
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
