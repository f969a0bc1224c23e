/*
 * Runnable that closes dialog 3, clears the pending task and track, and fills the track info with
 * only the item's title and description, the other fields blank. It then shows dialog 2 from the
 * top.
 */
package com.fenvanix.texasusa;

final class Radio110958$17 implements Runnable {
	final Radio110958 radio;
	final AudioItem item;
	Radio110958$17 (Radio110958 radio, AudioItem item) {
		this.radio = radio;
		this.item  = item;
	}
	@Override
	public final void run () {
		radio.removeDialog(3);
		radio.pendingTask = null;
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
}
