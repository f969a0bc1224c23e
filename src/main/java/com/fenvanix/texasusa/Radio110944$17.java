package com.fenvanix.texasusa;

/**
 * Same display as the callback with no track info. Here the scroll position is reset before the
 * fields are filled in rather than after.
 */
final class Radio110944$17 implements Runnable {
	final Radio110944 radio;
	final AudioItem item;

	Radio110944$17(Radio110944 radio, AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingItem = null;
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
