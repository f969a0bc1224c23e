/*
 * Callback for a track-info lookup on one AudioItem: it closes dialog 3 and fills the outer
 * activity's info fields from the item and the result, with blank artist, track and album when the
 * result is null. It then refreshes the views and opens dialog 2.
 */
package com.fenvanix.texasusa;

final class Radio110948$16
        implements TrackInfoCallback {

    final Radio110948 outer;

    final AudioItem item;


    Radio110948$16(Radio110948 radio, AudioItem item) {
        outer = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.infoTitle = item.title;
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoTrack = trackInfo.title;
            outer.infoAlbum = trackInfo.album;
        } else {
            outer.infoArtist = "";
            outer.infoTrack = "";
            outer.infoAlbum = "";
        }
        outer.infoDetails = "";
        outer.infoDescription = item.description;
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;
        outer.updateViews();
        outer.showDialog(2);
    }
}
