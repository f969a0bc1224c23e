/*
 * Shows the track info dialog from the item alone: it removes dialog 3, clears the pending task
 * and track, sets artist, album, year and shoutcast to empty strings, resets the scroll position
 * and opens dialog 2.
 */
package com.fenvanix.texasusa;

final class Radio110961$17 implements Runnable
{
	final Radio110961 radio;
	final AudioItem item;
	
	Radio110961$17(Radio110961 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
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
