/*
 * Fills the radio's track info fields once a lookup returns, using empty artist, album and year
 * when the result is null, always clearing the shoutcast field, then marks the info as showing and
 * opens dialog 2 after removing dialog 3.
 */
package com.fenvanix.texasusa;

final class Radio110954$16 implements TrackInfoCallback {

	Radio110954$16(Radio110954 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		radio.removeDialog(3);
		Radio110954.access$5200(radio);
		radio.trackInfoTitle = item.title;
		if (trackinfo != null) {
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio110954.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio110954.access$5400(radio);
		radio.showDialog(2);
	}

	final AudioItem item;
	final Radio110954 radio;
}
