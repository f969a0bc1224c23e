/*
 * Handles a track-info lookup for item. It closes dialog 3, clears the pending item, fills the
 * radio's track-info fields from the item and the result, and opens dialog 2 scrolled to the top.
 */
package com.fenvanix.texasusa;

final class Radio110973$16 implements TrackInfoCallback {

    final AudioItem item;

    final Radio110973 radio;

    Radio110973$16(Radio110973 radio, AudioItem item) {
        this.radio = radio;

        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so the dialog still opens with the item's
        // title and description.
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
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
