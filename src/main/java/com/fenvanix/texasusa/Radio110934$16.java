/*
 * Fills the owner's track-info fields from a lookup result and the item, then replaces dialog 3
 * with dialog 2; trackInfoTask and trackInfoItem are set to null first.
 */
package com.fenvanix.texasusa;

final class Radio110934$16 implements TrackInfoCallback {
    final Radio110934 owner;
    final AudioItem item;

    Radio110934$16(Radio110934 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null; owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings so
        // no earlier track's values remain.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
