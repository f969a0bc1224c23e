/*
 * Fills Radio110971's track-info fields for one audio item when track info arrives, then replaces
 * dialog 3 with dialog 2. Title and description come from the item, while artist, album and year
 * come from the TrackInfo or are blanked when it is null.
 */
package com.fenvanix.texasusa;

final class Radio110971$16 implements
        TrackInfoCallback
{
    Radio110971$16(Radio110971 radio, AudioItem item) {
        outer = radio;
        audioItem = item;
    }

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = audioItem.title;
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		outer.showingTrackInfo = true;
		outer.trackInfoScrollY = 0;
		outer.showDialog(2);
    }

    private final Radio110971 outer;

	private final AudioItem audioItem;
}
