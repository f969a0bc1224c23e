/*
 * Shows dialog 2 for an item with only its title and description filled in, after closing dialog 3
 * and the loading dialog. The fields are set before refreshTrackInfoViews and showDialog are
 * called.
 */
package com.fenvanix.texasusa;

final class ShowTrackInfoRunnable implements Runnable
{
    final Radio110951 radio;
    final AudioItem item;

    ShowTrackInfoRunnable( final Radio110951 radio, final AudioItem item )
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog( 3 );
        radio.dismissLoadingDialog();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog( 2 );
    }
}
