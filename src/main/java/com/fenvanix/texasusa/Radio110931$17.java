/*
 * Closes dialog 3, resets and prepares the track-info dialog, fills it with the item's title and
 * description and blank other fields, refreshes its views and shows dialog 2.
 */
package com.fenvanix.texasusa;

final class Radio110931$17 implements Runnable
{
	final Radio110931 radio;
	final AudioItem item;

	Radio110931$17(Radio110931 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.prepareTrackInfoDialog();

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
