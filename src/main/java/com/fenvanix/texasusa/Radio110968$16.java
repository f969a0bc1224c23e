/*
 * Receives the lookup result for one AudioItem, copies it into the owner's track-info fields, and
 * then shows dialog 2 with them.
 */
package com.fenvanix.texasusa;

final class Radio110968$16 implements TrackInfoCallback {
    final Radio110968 owner;
    final AudioItem   item;

    Radio110968$16( Radio110968 owner, AudioItem item ) {
        this.owner = owner;
        this.item  = item;
    }

    @Override
    public final void onTrackInfo( TrackInfo info ) {
        // Dialog 3 is removed and the request ended before any field changes. Dialog 2 is shown
        // only after every field is set.
        owner.removeDialog(
                3 );
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle       = item.title;
        if ( info != null ) {
            owner.trackInfoArtist  = info.artist;
            owner.trackInfoAlbum   = info.album;
            owner.trackInfoYear    = info.year;
        }
        else {
            // Without info, artist, album and year become empty strings, while title and
            // description still come from the item.
            owner.trackInfoArtist  =
            owner.trackInfoAlbum   =
            owner.trackInfoYear    = "";
        }
        owner.trackInfoShoutcast   = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo     = true;
        // The scroll offset is reset so the new track's text starts at position 0.
        owner.trackInfoScrollY = 0;
        owner.showDialog(
                2 );
    }
}
