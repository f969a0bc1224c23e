/*
 * Handles the track-info result for one AudioItem by closing dialog 3 and filling the outer
 * activity's trackInfo fields from the item and the result, then showing dialog 2.
 */
package com.fenvanix.texasusa;

final class Radio110955$16
    implements TrackInfoCallback
{

    Radio110955$16(Radio110955 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Radio110955.access$5200(outer);
        outer.trackInfoTitle = item.title;
        // A null result blanks the artist, album and year rather than keeping values from an
        // earlier item.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio110955.access$5000(outer);
        outer.showingTrackInfo = true;
        Radio110955.access$5400(outer);
        outer.showDialog(2);
    }

    final Radio110955 outer;
    final AudioItem item;
}
