/*
 * Shows dialog 2 for an item with only its title and description, after clearing earlier track
 * info.
 */
package com.fenvanix.texasusa;

final class Radio110952$17 implements Runnable
{
	final Radio110952 owner;
	final AudioItem item;

	Radio110952$17(Radio110952 owner, AudioItem item) {this.owner = owner; this.item = item;}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The view is refreshed only after all fields are set, and before dialog 2 is shown.
		owner.refreshTrackInfoView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
