/*
 * Shows dialog 2 with only the AudioItem's title and description. It removes dialog 3, clears
 * pending track-info messages, starts loading the image, empties the artist, album, year and
 * Shoutcast fields, and sets showingTrackInfo under trackInfoMsgLock.
 */
package com.fenvanix.texasusa;

final class Radio110959$17
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.removeTrackInfoMessages();
        outer.loadTrackInfoImage();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        synchronized(outer.trackInfoMsgLock)
        {
            outer.showingTrackInfo = true;
        }
        outer.showDialog(2);
    }

    Radio110959$17(Radio110959 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    final Radio110959 outer;
    final AudioItem item;
}
