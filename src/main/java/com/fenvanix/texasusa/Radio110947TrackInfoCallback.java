/*
 * Takes the track-info result for one item and clears the radio's pending request. Artist, album
 * and year come from the result, or are set to empty strings when it is null. Title and
 * description come from the item and the stream field is cleared. It then removes dialog 3 and
 * shows dialog 2 scrolled to the top.
 */
package com.fenvanix.texasusa;

final class Radio110947TrackInfoCallback implements TrackInfoCallback {

    final Radio110947 radio;
    final AudioItem item;

    Radio110947TrackInfoCallback(final Radio110947 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.pendingItem = null;
        radio.infoTitle = this.item.title;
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
        radio.infoDescription = this.item.description;
        radio.showingTrackInfo = true;
        radio.infoScrollY = 0;
        radio.showDialog(2);
    }

}
