/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and description, clearing
 * artist, album, year and shoutcast.
 */
package com.fenvanix.texasusa;

final class Radio110956$17 implements Runnable {

	final Radio110956 radio;
	final AudioItem item;
	
	Radio110956$17(Radio110956 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio110956.resetTrackInfoState(this.radio);
		// Updates are stopped before the fields are set, so nothing overwrites them before the
		// dialog appears.
		Radio110956.stopTrackInfoUpdates(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist  = "";
		this.radio.trackInfoAlbum   = "";
		this.radio.trackInfoYear    = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio110956.updateTrackInfoViews(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	} //end method
}
