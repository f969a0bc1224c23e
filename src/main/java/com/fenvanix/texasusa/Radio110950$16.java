/*
 * Callback that closes dialog 3 when track info arrives, clears the pending lookup fields on the
 * Radio110950 activity, and copies the item's title and description plus the result's artist,
 * album and year before opening dialog 2.
 */
package com.fenvanix.texasusa;

final class Radio110950$16 implements TrackInfoCallback {

	final Radio110950 radio;
	final AudioItem item;

	Radio110950$16(Radio110950 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.gettingTrackItem = null;
		this.radio.trackTitle = this.item.title;
		// A null result still opens dialog 2, with empty artist, album and year.
		if(trackInfo != null) {
			this.radio.trackArtist = trackInfo.artist;
			this.radio.trackAlbum = trackInfo.album;
			this.radio.trackYear = trackInfo.year;
		} else {
			this.radio.trackArtist = "";
			this.radio.trackAlbum = "";
			this.radio.trackYear = "";
		}

		this.radio.trackShoutcast = "";
		this.radio.trackDescription = this.item.description;
		this.radio.showingTrackInfo = true;
		// The scroll offset resets to 0 so each new info dialog starts at the top.
		this.radio.trackInfoScrollY = 0;
		this.radio.showDialog(2);
	}
}
