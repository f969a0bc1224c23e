/*
 * Runnable that closes dialog 3, resets the radio's info, then shows dialog 2 with only the item's
 * title and description, other fields blank.
 */
package com.fenvanix.texasusa;

	final class Radio110933$17 implements Runnable {

		@Override
		public final void run() {
			radio.removeDialog(3);
			radio.resetInfo();
			radio.dumpAccessibilityInfo();
			radio.infoTitle = item.title;
			radio.infoArtist = "";
			radio.infoAlbum = "";
			radio.infoYear = "";
			radio.infoShoutcast = "";
			radio.infoDescription = item.description;
			radio.formatInfo();
			radio.showingTrackInfo = true;
	    	radio.showDialog(2);
		}
    	final Radio110933 radio;

    	final AudioItem item;
    	Radio110933$17(Radio110933 radio, AudioItem item)
    	{
    		this.radio = radio;
    		this.item = item;
    	}
    }
