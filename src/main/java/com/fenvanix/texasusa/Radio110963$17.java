/*
 * Runnable that ends a pending track-info request by removing dialog 3 and clearing the task and
 * item fields, then fills the track-info fields from the item alone and opens dialog 2.
 */
package com.fenvanix.texasusa;

/**
 * Shows the track info dialog without shoutcast info.
 */
final class Radio110963$17 implements Runnable {
    final Radio110963 radio;
    final AudioItem item;

    Radio110963$17(Radio110963 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.gettingTrackInfoItem = null;
        radio.trackInfoScrollY = 0;
        radio.trackInfoTitle = item.title;
        // Blanking these keeps values from an earlier track from carrying over.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
