package com.fenvanix.texasusa;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Radio110951 radio;
    final AudioItem item;

    TrackInfoLoadedCallback( final Radio110951 radio1, final AudioItem track )
    {
        radio = radio1;
        item = track;
    }

    @Override
    public final void onTrackInfo( final TrackInfo track )
    {
        // Removes dialog 3 and the loading dialog before dialog 2 is shown.
        radio.removeDialog( 3 );
        radio.dismissLoadingDialog();
        radio.trackInfoTitle = item.title;
        if( track != null )
        {
            radio.trackInfoArtist = track.artist;
            radio.trackInfoAlbum = track.album;
            radio.trackInfoYear = track.year;
        }
        else
        {
            // A null result clears artist, album and year, so values from an earlier track do not
            // show.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        // Unlike ShowTrackInfoRunnable, the dialog is prepared only after the fields and views are
        // set.
        radio.prepareTrackInfoDialog();
        radio.showDialog( 2 );
    }
}
