/*
 * Closes dialog 3 and the progress dialog, stops the auto scroller, sets the owner's track info
 * fields from the item's title and description, then shows dialog 2.
 */
package com.fenvanix.texasusa;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Radio110964$17 implements Runnable {
	final Radio110964 owner;
	final AudioItem item;

	Radio110964$17(Radio110964 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopProgressDialog();
		owner.stopAutoScroller();
		owner.trackInfoTitle = item.title;
		// These owner fields persist between calls, so they are blanked here to keep an earlier
		// track's artist, album, year and shoutcast values out of dialog 2.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setPlayingInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
