/*
 * Shows dialog 2 with only the item's title and description, after removing dialog 3 and hiding
 * the progress. Artist, album, year and shoutcast are cleared so they do not carry over from a
 * previous track.
 */
package com.fenvanix.texasusa;

final class Radio110939$17 implements Runnable {
    final Radio110939 radio;
    final AudioItem item;
    
    Radio110939$17(final Radio110939 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio110939.hideTrackProgress(this.radio);
        Radio110939.prepareTrackInfoDialog(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio110939.updateTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
