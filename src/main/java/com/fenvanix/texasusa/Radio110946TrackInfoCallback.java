/*
 * Fills outer's track-info fields and opens dialog 2. The title and description come from the held
 * item; artist, album and year come from info, or are empty strings when info is null. Shoutcast
 * is blanked and the cover is deleted before the dialog is shown.
 */
package com.fenvanix.texasusa;

final class Radio110946TrackInfoCallback implements TrackInfoCallback {
	private final AudioItem item;

	Radio110946TrackInfoCallback(Radio110946 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}

	final Radio110946 outer;

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.cancelTrackInfoTimeout();
		outer.trackInfoTitle = item.title;
		if(info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.deleteTrackInfoCover();
		outer.showingTrackInfo = true;
		outer.clearTrackInfoMessages();
		outer.showDialog(2);
	}
}
