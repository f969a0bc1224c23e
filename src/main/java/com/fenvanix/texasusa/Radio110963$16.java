package com.fenvanix.texasusa;

/**
 * Shows the track info dialog when shoutcast info is available.
 */
final class Radio110963$16 implements TrackInfoCallback {
    final Radio110963 radio;
    final AudioItem item;

    Radio110963$16(Radio110963 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Called when shoutcast info is available.
     * @param radioTrackInfo The current shoutcast track info, or null.
     */
    @Override
    public final void onTrackInfo(final TrackInfo radioTrackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.gettingTrackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // Without shoutcast info the artist, album and year are blanked, so no values from an
        // earlier track show.
        if (radioTrackInfo != null) {
            radio.trackInfoArtist = radioTrackInfo.artist;
            radio.trackInfoAlbum = radioTrackInfo.album;
            radio.trackInfoYear = radioTrackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.trackInfoScrollY = 0;
        radio.showDialog(2);
    }
}
