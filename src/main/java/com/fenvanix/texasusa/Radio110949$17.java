/*
 * Runnable that does the same display as the track-info callback but with no track data. It
 * removes dialog 3, clears the pending task, resets scroll, takes title and description from the
 * item, blanks the other fields and shows dialog 2.
 */
package com.fenvanix.texasusa;

final class Radio110949$17 implements Runnable {
    final Radio110949 radio;
    final AudioItem item;
    
    Radio110949$17(final Radio110949 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.infoTask = null;
        this.radio.infoItem = null;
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
