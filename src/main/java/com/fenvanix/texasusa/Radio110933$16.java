/*
 * Callback that clears the radio's pending lookup, fills its info fields from the item and the
 * result, then swaps dialog 3 for dialog 2.
 */
package com.fenvanix.texasusa;

	final class Radio110933$16 implements TrackInfoCallback {

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			radio.removeDialog(3);
			radio.infoTask = null;
			radio.pendingInfoItem = null;
			radio.infoTitle = item.title;
			// A null result blanks artist, album and year instead of keeping stale values.
			if (trackInfo != null) {
				radio.infoArtist = trackInfo.artist;
				radio.infoAlbum = trackInfo.album;
				radio.infoYear = trackInfo.year;
			} else {
				radio.infoArtist = "";
				radio.infoAlbum = "";
				radio.infoYear = "";
			}
			radio.infoShoutcast = "";
			radio.infoDescription = item.description;
			radio.showingTrackInfo = true;
			radio.trackInfoScrollY = 0;
	    	radio.showDialog(2);
		}
    	final Radio110933 radio;

    	final AudioItem item;
    	Radio110933$16(Radio110933 radio, AudioItem item)
    	{
    		this.radio = radio;
    		this.item = item;
    	}
    }
