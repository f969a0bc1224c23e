/*
 * Runnable that clears Radio110938's pending track-info request, fills its track-info fields from
 * the AudioItem's title and description with the other fields blank, and replaces dialog 3 with
 * dialog 2.
 */
package com.fenvanix.texasusa;

final class ShowEmptyTrackInfoRunnable implements Runnable
{
    final Radio110938 radio;
    final AudioItem item;

    ShowEmptyTrackInfoRunnable(Radio110938 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.pendingTrackItem = null;
        // Resets the stored scroll position for the newly shown track.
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
