package com.fenvanix.texasusa;

/**
 * Shows the track info dialog when shoutcast info is available.
 */
final class Radio110963$16 implements TrackInfoCallback {
    final Radio110963 this$0;
    final AudioItem val$a;

    Radio110963$16(Radio110963 radio, AudioItem item) {
        this$0 = radio;
        val$a = item;
    }

    /**
     * Called when shoutcast info is available.
     * @param radioTrackInfo The current shoutcast track info, or null.
     */
    @Override
    public final void onTrackInfo(final TrackInfo radioTrackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.gettingTrackInfoItem = null;
        this$0.trackInfoTitle = val$a.title;
        // Without shoutcast info the artist, album and year are blanked, so no values from an
        // earlier track show.
        if (radioTrackInfo != null) {
            this$0.trackInfoArtist = radioTrackInfo.artist;
            this$0.trackInfoAlbum = radioTrackInfo.album;
            this$0.trackInfoYear = radioTrackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.showingTrackInfo = true;
        this$0.trackInfoScrollY = 0;
        this$0.showDialog(2);
    }
}
