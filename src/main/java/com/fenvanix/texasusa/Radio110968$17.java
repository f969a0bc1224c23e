/*
 * Closes dialog 3, ends the track-info request and shows dialog 2 with only the item's title and
 * description, blanking artist, album, year and Shoutcast fields.
 */
package com.fenvanix.texasusa;

final class Radio110968$17 implements Runnable {
	final Radio110968 owner;
	final AudioItem  item;

	Radio110968$17( Radio110968 owner, AudioItem item ) {
		this.owner = owner;
		this.item  = item;
	}

	@Override
	public final void run() {
		owner.removeDialog( 3 );
		owner.endTrackInfoRequest();
		owner.refreshViews    ();
		owner.trackInfoTitle       = item.title;
		owner.trackInfoArtist      =
				owner.trackInfoAlbum       =
						owner.trackInfoYear        = "";
		owner.trackInfoShoutcast   = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfo  ();
		owner.showingTrackInfo = true;
		owner.showDialog( 2 );
	}
}
