/*
 * Callback for a track-info lookup: it closes dialog 3, fills the track-info fields of Radio110931
 * from the item and result, leaving artist, album and year blank when the result is null, and
 * opens dialog 2.
 */
package com.fenvanix.texasusa;

final class Radio110931$16 implements TrackInfoCallback
{
	final Radio110931 radio;
	final AudioItem item;

	Radio110931$16(Radio110931 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		radio.removeDialog(3);
		// Clearing these marks the lookup as finished before the dialog opens.
		radio.pendingTask = null;
		radio.pendingTrack = null;
		radio.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.trackInfoScrollY = 0;
		radio.showDialog(2);  // this will cause onPrepareDialog to be called
	}
}
