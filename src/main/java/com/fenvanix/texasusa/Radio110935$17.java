/*
 * Closes dialog 3, resets and prepares the track-info state through Radio110935's static helpers,
 * sets only the item's title and description with other fields blank, updates the views and opens
 * dialog 2.
 */
package com.fenvanix.texasusa;

final class Radio110935$17 implements Runnable
{
	final Radio110935 outer;
	final AudioItem item;
	
	Radio110935$17(Radio110935 outer, AudioItem item)
	{
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Radio110935.resetTrackInfo(outer);
		Radio110935.prepareTrackInfoDialog(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio110935.updateTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
