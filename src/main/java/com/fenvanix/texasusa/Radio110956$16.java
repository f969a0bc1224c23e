/*
 * Track-info callback for one AudioItem: it removes dialog 3, resets and refills the radio's
 * track-info fields from the item and the lookup result, refreshes the views, stops updates and
 * shows dialog 2.
 */
package com.fenvanix.texasusa;

final class Radio110956$16 implements TrackInfoCallback {

	final Radio110956 radio;
	final AudioItem item;
	
	Radio110956$16(Radio110956 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this.radio.removeDialog(3);
		Radio110956.resetTrackInfoState(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		// With no result, artist, album and year become empty strings, so the views get empty text
		// instead of null.
		if (trackinfo != null) { 
			this.radio.trackInfoArtist    = trackinfo.artist;
			this.radio.trackInfoAlbum     = trackinfo.album;
			this.radio.trackInfoYear      = trackinfo.year;
		} else { 
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum  = "";
			this.radio.trackInfoYear   = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		// Views are refreshed before showingTrackInfo is set and dialog 2 opens.
		Radio110956.updateTrackInfoViews(this.radio);
		this.radio.showingTrackInfo = true;
		Radio110956.stopTrackInfoUpdates(this.radio);
		this.radio.showDialog(2);
	}
}
