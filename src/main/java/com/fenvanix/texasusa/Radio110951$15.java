package com.fenvanix.texasusa;

final class Radio110951$15 implements StreamInfoTask.ResultListener
{
    final Radio110951 radio;
    final AudioItem item;

    Radio110951$15( final Radio110951 radio, final AudioItem item )
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult( final StreamInfo streamInfo )
    {
        radio.showTrackInfo( item, streamInfo );
    }

    @Override
    public final void onError( final String url, final int errorCode )
    {
        // Only the error codes -3 and -1 store the url in lastBadHtml. Either way the
        // progress dialog is closed with a toast.
        switch( errorCode )
        {
            case -3:
            case -1:
                radio.lastBadHtml = url;
        }
        radio.trackInfoTask = null;
        radio.pendingItem = null;
        radio.runOnUiThread( new Radio110951$18( radio ) );
    }
}
