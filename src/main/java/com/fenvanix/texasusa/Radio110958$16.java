/*
 * Callback that closes dialog 3 and clears the activity's pending task and track. It sets the
 * track-info fields from the item's title and description plus the artist, album and year, which
 * are blank when trackInfo is null, then shows dialog 2 scrolled to the top.
 */
package com.fenvanix.texasusa;

final class Radio110958$16 implements TrackInfoCallback {
	final Radio110958 radio;
	final AudioItem item;
	Radio110958$16 (Radio110958 radio, AudioItem item) {
		this.radio = radio;
		this.item  = item;
	}
	@Override
	public final void onTrackInfo (TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingTrack = null;
		
		radio.trackInfoTitle = item.title;
		if (trackInfo == null) {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		} else {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.showingTrackInfo = true;
		radio.trackInfoScrollY = 0;
		radio.showDialog(2);
	}
}
