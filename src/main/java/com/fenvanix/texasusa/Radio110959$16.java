/*
 * Fills the outer activity's track-info fields from the AudioItem and the TrackInfo given to
 * onDetails, then removes dialog 3 and shows dialog 2. A null TrackInfo leaves artist, album and
 * year empty. The Shoutcast field is cleared every time, and showingTrackInfo is set while holding
 * trackInfoMsgLock.
 */
package com.fenvanix.texasusa;

final class Radio110959$16
    implements TrackInfoCallback
{

    @Override
    public final void onDetails(TrackInfo details)
    {
        outer.removeDialog(3);
        outer.removeTrackInfoMessages();
        outer.trackInfoTitle = item.title;
        if(details != null)
        {
            outer.trackInfoArtist = details.artist;
            outer.trackInfoAlbum = details.album;
            outer.trackInfoYear = details.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        synchronized(outer.trackInfoMsgLock)
        {
            outer.showingTrackInfo = true;
        }
        outer.loadTrackInfoImage();
        outer.showDialog(2);
    }

    Radio110959$16(Radio110959 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    final Radio110959 outer;
    final AudioItem item;
}
