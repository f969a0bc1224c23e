/*
 * Fills the track info fields of Radio110944 from a lookup result and shows dialog 2, after
 * removing dialog 3 and clearing the pending lookup. A null result gives empty artist, album and
 * year; title and description always come from the audio item.
 */
package com.fenvanix.texasusa;

final class Radio110944$16 implements TrackInfoCallback {
	final Radio110944 radio;
	final AudioItem item;

	Radio110944$16(Radio110944 radio, AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.trackInfoScrollY = 0;
		radio.showDialog(2);
	}
}
