/*
 * Opens dialog 2 for the item without a lookup: dialog 3 is removed, the track-info state is
 * cleared and prepared, and only title and description get values.
 */
package com.fenvanix.texasusa;

final class Radio110934$17 implements Runnable {
    final Radio110934 owner;
    final AudioItem item;

    Radio110934$17(Radio110934 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio110934.clearTrackInfo(owner);
        Radio110934.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Runs only after every field is assigned, so the refresh reads this item's values.
        Radio110934.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
