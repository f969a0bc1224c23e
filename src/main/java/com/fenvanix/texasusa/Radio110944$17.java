package com.fenvanix.texasusa;

/**
 * Same display as the callback with no track info. Here access$5400 runs before the fields are
 * filled in rather than after.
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
		Radio110944.access$5200(radio);
		Radio110944.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio110944.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
