/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and description, leaving
 * artist, album, year and shoutcast fields blank.
 */
package com.fenvanix.texasusa;

final class Radio110941$17 implements Runnable {

    final Radio110941 owner;

    final AudioItem item;



    Radio110941$17(Radio110941 owner, AudioItem item) {

        this.owner = owner;
        this.item = item;
    }



    @Override
    public final void run() {

        owner.removeDialog(3);
        owner.clearTrackInfoViews();
        // Here updateTrackInfoState runs before showingTrackInfo is set to true and before the
        // fields are filled.
        owner.updateTrackInfoState();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
