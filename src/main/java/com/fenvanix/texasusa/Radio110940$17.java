/*
 * Runnable that shows dialog 2 for the item with no looked-up info, refilling the trackInfo fields
 * from the item and blanking the rest.
 */
package com.fenvanix.texasusa;

final class Radio110940$17 implements Runnable {

	Radio110940$17(Radio110940 aRadio,
			AudioItem aAudio)
	{
		radio = aRadio;
		item = aAudio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.resetTrackInfoHideTimer();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Runs after clearTrackInfo and every assignment, so it applies the new values.
		radio.applyTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
	private final Radio110940 radio;
	private final AudioItem item;
}
