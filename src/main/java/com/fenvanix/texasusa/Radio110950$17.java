package com.fenvanix.texasusa;

/**
 * Shows the item's info without fetched details. Artist, album, year and shoutcast are blanked,
 * and title and description come from the item.
 */
final class Radio110950$17 implements Runnable {

	final Radio110950 radio;
	final AudioItem item;

	Radio110950$17(Radio110950 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio110950.access$5200(this.radio);
		Radio110950.access$5400(this.radio);
		this.radio.trackTitle = this.item.title;
		this.radio.trackArtist = "";
		this.radio.trackAlbum = "";
		this.radio.trackYear = "";
		this.radio.trackShoutcast = "";
		this.radio.trackDescription = this.item.description;
		Radio110950.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
