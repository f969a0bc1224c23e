/*
 * Dismisses dialog 3, clears the owner's pending task and item, and fills track info from the item
 * only, with artist, album, year and Shoutcast text blank and scroll reset, then shows dialog 2.
 */
package com.fenvanix.texasusa;

final class TrackInfoFallbackTask implements Runnable {

	final Radio110945 owner;
	final AudioItem item;
	
	TrackInfoFallbackTask(Radio110945 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.pendingTask = null;
		owner.pendingItem = null;

		owner.trackInfoTitle = item.title;

		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
