/*
 * Shows dialog 2 for the item with only its title and description, clearing artist, album, year
 * and shoutcast; as a Runnable it can be posted to the UI thread.
 */
package com.fenvanix.texasusa;

final class Radio110962$17 implements Runnable
{
    final Radio110962 radio;
    final AudioItem item;
    
    Radio110962$17(final Radio110962 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoScrollY = 0;
        this.radio.trackInfoTitle = this.item.title;
        final Radio110962 radio = this.radio;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
