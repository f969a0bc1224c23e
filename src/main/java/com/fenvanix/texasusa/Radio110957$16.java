/*
 * Fills the outer activity's track-info fields for one audio item from a TrackInfo result, then
 * removes dialog 3 and shows dialog 2. Title and description always come from the item; only
 * artist, album and year come from the result.
 */
package com.fenvanix.texasusa;

final class Radio110957$16 implements TrackInfoCallback {
    final Radio110957 outer;
    final AudioItem audioItem;

    Radio110957$16(Radio110957 radio, AudioItem item) {
        this.outer = radio;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Radio110957.access$5200(this.outer);
        this.outer.trackInfoTitle = this.audioItem.title;
        // A null result still reaches showDialog(2), with artist, album and year blanked so values
        // from an earlier item do not remain.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.audioItem.description;
        Radio110957.access$5000(this.outer);
        this.outer.showingTrackInfo = true;
        Radio110957.access$5400(this.outer);
        this.outer.showDialog(2);
    }
}
