/*
 * Shows track info for an item without a lookup: drops the pending task and track, resets the
 * scroll position, keeps only title and description, and opens dialog 2 in place of dialog 3.
 */
package com.fenvanix.texasusa;

final class Radio110954$17 implements Runnable {

	Radio110954$17(Radio110954 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrack = null;
		radio.trackInfoScrollY = 0;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final AudioItem item;
	final Radio110954 radio;
}
