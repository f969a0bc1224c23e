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
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with title and description from the item and the
		// other fields blank.
		if (aTrackInfo != null) {
			radio.trackInfoArtist = aTrackInfo.artist;
			radio.trackInfoAlbum = aTrackInfo.album;
			radio.trackInfoYear = aTrackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.applyTrackInfo();
		radio.showingTrackInfo = true;
		radio.resetTrackInfoHideTimer();
		radio.showDialog(2);
	}
	
	private final Radio110940 radio;
	private final AudioItem item;
}
