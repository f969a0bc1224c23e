/*
 * Runnable that shows the basic dialog for one AudioItem with no lookup result: it closes dialog
 * 3, blanks the artist, track, album and details fields, keeps the item's title and description,
 * and opens dialog 2.
 */
package com.fenvanix.texasusa;

final class Radio110948$17
        implements Runnable {

    final Radio110948 outer;

    final AudioItem item;


    Radio110948$17(Radio110948 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.updateViews();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoTrack = "";
        outer.infoAlbum = "";
        outer.infoDetails = "";
        outer.infoDescription = item.description;
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
