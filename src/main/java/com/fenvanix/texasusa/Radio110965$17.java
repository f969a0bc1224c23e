/*
 * Runnable that shows an item's track info with only its title and description, blanking artist,
 * album, year and shoutcast, then replaces dialog 3 with dialog 2; it hides progress before
 * filling the fields.
 */
package com.fenvanix.texasusa;

final class Radio110965$17 implements Runnable {

	Radio110965$17(final com.fenvanix.texasusa.Radio110965 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio110965.resetTrackInfoState(owner);
		Radio110965.hideTrackInfoProgress(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio110965.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final com.fenvanix.texasusa.Radio110965 owner;
	final AudioItem item;
}
