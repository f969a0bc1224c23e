/*
 * Handles a track-info lookup for one item: it removes dialog 3, clears radio's pending task,
 * copies the artist, album and year from the result, takes the title and description from the
 * item, resets the scroll and shows dialog 2.
 */
package com.fenvanix.texasusa;

final class TrackInfoReceiver
        implements TrackInfoCallback{
    final Radio110966 radio;
    final AudioItem item;

    TrackInfoReceiver(Radio110966 radio, AudioItem item){
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo){
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // A null result gives blank artist, album and year rather than leaving values from an
        // earlier item in place.
        if(trackInfo != null){
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else{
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
