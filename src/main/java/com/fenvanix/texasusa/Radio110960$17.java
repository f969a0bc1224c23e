/*
 * Shows dialog 2 for an item without looked-up details. After removing dialog 3, it takes the
 * title and description from the item, blanks artist, album, year and shoutcast, and sets
 * showingTrackInfo.
 */
package com.fenvanix.texasusa;

final class Radio110960$17 implements Runnable
{
    final Radio110960 owner;
    final AudioItem item;
    
    Radio110960$17(final Radio110960 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Radio110960.access$5200(this.owner);
        Radio110960.access$5400(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio110960.access$5000(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
