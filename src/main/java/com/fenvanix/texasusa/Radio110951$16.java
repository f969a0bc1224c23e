/*
 * Handles track info arriving for an item. It closes dialog 3, clears the activity's pending-fetch
 * fields, copies the item title and description plus the track's artist, album and year into the
 * activity, and shows dialog 2.
 */
package com.fenvanix.texasusa;

final class Radio110951$16 implements TrackInfoCallback
{
    final Radio110951 radio;
    final AudioItem item;

    Radio110951$16( final Radio110951 radio, final AudioItem item )
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo( final TrackInfo track )
    {
        // Removes dialog 3 and clears the pending fetch before dialog 2 is shown.
        radio.removeDialog( 3 );
        radio.trackInfoTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        if( track != null )
        {
            radio.trackInfoArtist = track.artist;
            radio.trackInfoAlbum = track.album;
            radio.trackInfoYear = track.year;
        }
        else
        {
            // A null track blanks these fields, so values left over from an earlier item are not
            // shown.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        // The dialog opens scrolled to the top.
        radio.trackInfoScrollY = 0;
        radio.showDialog( 2 );
    }
}
