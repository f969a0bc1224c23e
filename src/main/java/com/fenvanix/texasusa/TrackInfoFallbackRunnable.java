/*
 * Fallback that closes dialog 3, clears the track info and starts the refresh animation. It then
 * fills only the item's title and description, with other fields empty, refreshes the views, and
 * opens dialog 2.
 */
package com.fenvanix.texasusa;

final class TrackInfoFallbackRunnable implements Runnable {
	final Radio110936 radio;
	final AudioItem item;
	TrackInfoFallbackRunnable(Radio110936 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio110936.clearTrackInfo(radio);
		radio.startRefreshAnimation();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio110936.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
