package com.fenvanix.texasusa;

/**
 * Fills the radio's track info fields for this item, closes dialog 3 and shows dialog 2.
 */
final class TrackInfoReceiver
        implements TrackInfoCallback{
    final Radio110966 radio;
    final AudioItem item;

    TrackInfoReceiver(Radio110966 radio1, AudioItem audioitem){
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo){
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // With no track info, artist, album and year are blanked, so a previous track's values are
        // never shown.
        if(trackinfo != null){
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else{
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.trackInfoScrollY = 0;
        // All fields and showingTrackInfo are set before showDialog(2), so the dialog reads this
        // item's values.
        radio.showDialog(2);
    }
}
