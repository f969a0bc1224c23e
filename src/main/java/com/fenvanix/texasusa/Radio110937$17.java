/*
 * Shows the track-info dialog for an item without fetched details: closes dialog 3, clears and
 * prepares the dialog state, and sets title and description from the item with every other field
 * empty. It then refreshes the view and shows dialog 2.
 */
package com.fenvanix.texasusa;

final class Radio110937$17 implements Runnable {
	final Radio110937 radio;
	final AudioItem item;

	Radio110937$17(final Radio110937 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		
		Radio110937.clearTrackInfoState(this.radio);
		Radio110937.prepareTrackInfoDialog(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio110937.refreshTrackInfoView(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
