/*
 * Fills the owner's track-info fields from a lookup result, then replaces dialog 3 with dialog 2.
 */
package com.fenvanix.texasusa;

final class Radio110952$16 implements TrackInfoCallback
{
	final Radio110952 owner;
	final AudioItem item;

	Radio110952$16(Radio110952 owner, AudioItem item) {this.owner = owner; this.item = item;}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// A null result still opens dialog 2, showing the item's title and description with empty
		// artist, album and year.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
	}
}
