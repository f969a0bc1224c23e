/*
 * Shows dialog 2 for item with only its title and description. Artist, album, year and the
 * shoutcast field are blanked, the scroll is reset, and dialog 3 and the pending item are cleared.
 */
package com.fenvanix.texasusa;

final class Radio110973$17 implements Runnable {

    final AudioItem item;

    final Radio110973 radio;

    Radio110973$17(Radio110973 radio, AudioItem item) {
        this.radio = radio;

        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.pendingItem = null;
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
