/*
 * On receiving track info for one AudioItem, removes dialog 3, fills the owner's track-info fields
 * and shows dialog 2.
 */
package com.fenvanix.texasusa;

final class Radio110941$16 implements TrackInfoCallback {

    final Radio110941 owner;

    final AudioItem item;



    Radio110941$16(Radio110941 owner, AudioItem item) {

        this.owner = owner;
        this.item = item;
    }



    @Override
    public final void onTrackInfo(TrackInfo info) {

        owner.removeDialog(3);
        owner.clearTrackInfoViews();

        // Title and description come from the item, and artist, album and year come from info.
        // When info is null those three are blanked.
        owner.trackInfoTitle = item.title;

        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The fields are set before the views refresh so the views show the new values.
        // showingTrackInfo is set before updateTrackInfoState reads it.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoState();
        owner.showDialog(2);
    }
}
