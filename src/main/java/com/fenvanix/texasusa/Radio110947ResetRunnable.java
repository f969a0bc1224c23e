/*
 * Runs on the radio: drops any pending track-info request, sets the info fields to the item's
 * title and description with blank artist, album, year and stream fields, resets the scroll
 * position, then removes dialog 3 and shows dialog 2.
 */
package com.fenvanix.texasusa;

final class Radio110947ResetRunnable implements Runnable {
    
    final Radio110947 radio;
    final AudioItem item;
    
    Radio110947ResetRunnable(final Radio110947 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.infoTask = null;
        this.radio.pendingItem = null;
        this.radio.infoScrollY = 0;
        this.radio.infoTitle = this.item.title;
        this.radio.infoArtist = "";
        this.radio.infoAlbum = "";
        this.radio.infoYear = "";
        this.radio.infoShoutcast = "";
        this.radio.infoDescription = this.item.description;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
    
}
