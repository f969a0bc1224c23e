/*
 * Shows dialog 2 for one audio item with only its title and description, after removing dialog 3
 * and blanking the artist, album, year and Shoutcast fields.
 */
package com.fenvanix.texasusa;

final class Radio110957$17 implements Runnable {
    final Radio110957 outer;
    final AudioItem audioItem;

    Radio110957$17(Radio110957 radio, AudioItem item) {
        this.outer = radio;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Radio110957.access$5200(this.outer);
        // Unlike the TrackInfo callback, access$5400 runs here before the fields are set and
        // before showingTrackInfo becomes true.
        Radio110957.access$5400(this.outer);
        this.outer.trackInfoTitle = this.audioItem.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.audioItem.description;
        Radio110957.access$5000(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
