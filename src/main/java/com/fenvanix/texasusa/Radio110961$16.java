package com.fenvanix.texasusa;

final class Radio110961$16 implements TrackInfoCallback
{
	final Radio110961 radio;
	final AudioItem item;
	
	Radio110961$16(Radio110961 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * Dialog 3 is removed before dialog 2 is shown. The fields are filled before
	 * showDialog reads them. A null trackInfo leaves artist, album and
	 * year as empty strings, not null.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingTrack = null;
		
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
