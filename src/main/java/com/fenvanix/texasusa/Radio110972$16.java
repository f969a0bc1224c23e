/*
 * Receives looked-up track info for an item: closes dialog 3, clears the pending task and track,
 * copies the title, description and any artist, album and year into the radio's track-info fields,
 * then shows dialog 2 scrolled to the top.
 */
package com.fenvanix.texasusa;

final class Radio110972$16 implements TrackInfoCallback
{
	final Radio110972 radio;
	final AudioItem item;

	Radio110972$16(Radio110972 radio, AudioItem item)
	{
		super();

		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingTrack = null;

		radio.trackInfoTitle = item.title;

		// A null result still opens the dialog, with artist, album and year blank.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.trackInfoScrollY = 0;
		radio.showDialog(2);
	}
}
