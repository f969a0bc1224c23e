/*
 * Takes a track lookup result: closes dialog 3, clears the pending task fields, fills the
 * track-info fields from the item and the result, using blanks when the result is null, and opens
 * dialog 2.
 */
package com.fenvanix.texasusa;

final class Radio110935$16 implements TrackInfoCallback
{
	final Radio110935 outer;
	final AudioItem item;
	
	Radio110935$16(Radio110935 outer, AudioItem item)
	{
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track)
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null; outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		if(track != null) {
			outer.trackInfoArtist = track.artist;
			outer.trackInfoAlbum = track.album;
			outer.trackInfoYear = track.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Each newly shown track starts scrolled to the top.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
