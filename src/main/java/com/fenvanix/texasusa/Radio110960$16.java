/*
 * Handles a track-info result for an item: it removes dialog 3, fills the owner's track-info
 * fields from the item and the result, and then sets showingTrackInfo and shows dialog 2. A null
 * result leaves artist, album and year blank, and the shoutcast field is always cleared.
 */
package com.fenvanix.texasusa;

final class Radio110960$16 implements TrackInfoCallback
{
    final Radio110960 owner;
    final AudioItem item;
    
    Radio110960$16(final Radio110960 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Radio110960.access$5200(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio110960.access$5000(this.owner);
        this.owner.showingTrackInfo = true;
        Radio110960.access$5400(this.owner);
        this.owner.showDialog(2);
    }
}
