/*
 * Callback that, once track info arrives, fills the host's track fields from the item and the
 * result, then swaps dialog 3 for dialog 2.
 */
package com.fenvanix.texasusa;

final class Radio110940$16 implements TrackInfoCallback {

	Radio110940$16(Radio110940 aRadio,
			AudioItem aAudio)
	{
		radio = aRadio;
		item = aAudio;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo aTrackInfo) {
		radio.removeDialog(3);
		radio.trackInfoScrollY = 0;
		radio.trackTitle = item.title;
		// A null result blanks artist, album and year; title and description always come from the
		// item.
		if (aTrackInfo != null) {
			radio.trackArtist = aTrackInfo.artist;
			radio.trackAlbum = aTrackInfo.album;
			radio.trackYear = aTrackInfo.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.trackInfoShowing = true;
		radio.showDialog(2);
	}
	
	private final Radio110940 radio;
	private final AudioItem item;
}
