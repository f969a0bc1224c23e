/*
 * Handles track info for one audio item: it removes dialog 3, clears the pending lookup fields and
 * fills the radio's info fields before showing dialog 2. Title and description always come from
 * the item; artist, album and year come from the track info, or are empty strings when it is null.
 */
package com.fenvanix.texasusa;

final class Radio110949$16 implements TrackInfoCallback {
    final Radio110949 radio;
    final AudioItem item;
    
    Radio110949$16(final Radio110949 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.infoTask = null;
        this.radio.infoItem = null;
        this.radio.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.infoArtist = trackInfo.artist;
            this.radio.infoAlbum = trackInfo.album;
            this.radio.infoYear = trackInfo.year;
        }
        else {
            this.radio.infoArtist = "";
            this.radio.infoAlbum = "";
            this.radio.infoYear = "";
        }
        this.radio.infoShoutcast = "";
        this.radio.infoDescription = this.item.description;
        this.radio.showingTrackInfo = true;
        this.radio.infoScrollY = 0;
        this.radio.showDialog(2);
    }
}
