/*
 * Fills radio's track-info fields from the item's title and description only, blanking artist,
 * album, year and shoutcast and clearing the pending task, then removes dialog 3 and shows dialog
 * 2 at scroll 0.
 */
package com.fenvanix.texasusa;

final class ShowTrackInfoRunnable
    implements Runnable{
    final Radio110966 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio110966 radio, AudioItem item){
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run(){
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoScrollY = 0;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
