/*
 * Shows the held item's title and description as track info without a lookup: it closes dialog 3,
 * cancels the timeout and messages, blanks artist, album, year and shoutcast, deletes the cover,
 * then opens dialog 2.
 */
package com.fenvanix.texasusa;

final class Radio110946ShowTrackInfoRunnable implements Runnable {
	private final AudioItem item;

	Radio110946ShowTrackInfoRunnable(Radio110946 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}

	final Radio110946 outer;

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.cancelTrackInfoTimeout();
		outer.clearTrackInfoMessages();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.deleteTrackInfoCover();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
