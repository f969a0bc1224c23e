/*
 * Fills the track-info fields of the Radio110962 activity from a TrackInfo result for the given
 * item, then removes dialog 3 and shows dialog 2.
 */
package com.fenvanix.texasusa;

final class Radio110962$16 implements TrackInfoCallback
{
    final Radio110962 radio;
    final AudioItem item;
    
    Radio110962$16(final Radio110962 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo details) {
        this.radio.removeDialog(3);
        this.radio.trackInfoScrollY = 0;
        this.radio.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year so the dialog shows empty fields instead of
        // nulls; shoutcast is cleared in both cases.
        if (details != null) {
            this.radio.trackInfoArtist = details.artist;
            this.radio.trackInfoAlbum = details.album;
            this.radio.trackInfoYear = details.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
