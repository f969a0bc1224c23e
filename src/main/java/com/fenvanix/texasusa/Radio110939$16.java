/*
 * Fills the radio's track-info fields from a TrackInfo lookup. Artist, album and year come from
 * the TrackInfo, or are blank when it is null, and title and description come from the item. It
 * then refreshes the views, marks the info as shown and shows dialog 2 after removing dialog 3.
 */
package com.fenvanix.texasusa;

final class Radio110939$16 implements TrackInfoCallback {
    final Radio110939 radio;
    final AudioItem item;
    
    Radio110939$16(final Radio110939 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio110939.hideTrackProgress(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        if (null != trackInfo) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // The fields are all set before this call, so the views show the new values and not the
        // previous track's.
        Radio110939.updateTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        Radio110939.prepareTrackInfoDialog(this.radio);
        this.radio.showDialog(2);
    }
}
