/*
 * Opens the track-info dialog with only the item's title and description: closes dialog 3, clears
 * the pending request, blanks the other fields, resets the scroll and shows dialog 2.
 */
package com.fenvanix.texasusa;

final class Radio110972$17 implements Runnable
{
	final Radio110972 radio;
	final AudioItem item;

	Radio110972$17(Radio110972 radio, AudioItem item)
	{
		super();

		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingTrack = null;
		radio.trackInfoScrollY = 0;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
