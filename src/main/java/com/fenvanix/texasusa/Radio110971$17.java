/*
 * Shows dialog 2 for an item with no track details: it removes dialog 3, clears the pending item,
 * keeps the item's title and description, and blanks artist, album, year and the shoutcast field.
 */
package com.fenvanix.texasusa;

final class NoTrackInfoRunnable implements Runnable
{
    NoTrackInfoRunnable(Radio110971 radio, AudioItem item) {
        outer = radio;
        audioItem = item;
    }

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.pendingTrackItem = null;
		outer.trackInfoScrollY = 0;
		outer.trackInfoTitle = audioItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
    }

    private final Radio110971 outer;

	private final AudioItem audioItem;
}
