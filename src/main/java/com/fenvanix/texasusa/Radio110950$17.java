/*
 * Runnable that opens dialog 2 for an item without fetched details: it closes dialog 3, clears the
 * pending lookup, fills only the title and description, and leaves artist, album, year and
 * shoutcast empty.
 */
package com.fenvanix.texasusa;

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
		this.radio.trackInfoTask = null;
		this.radio.gettingTrackItem = null;
		this.radio.trackInfoScrollY = 0;
		this.radio.trackTitle = this.item.title;
		this.radio.trackArtist = "";
		this.radio.trackAlbum = "";
		this.radio.trackYear = "";
		this.radio.trackShoutcast = "";
		this.radio.trackDescription = this.item.description;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
