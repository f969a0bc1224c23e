package com.fenvanix.texasusa;

final class Radio110951$15 implements StreamInfoTask.ResultListener
{
    final Radio110951 radio;
    final AudioItem item;

    Radio110951$15( final Radio110951 radio1, final AudioItem track )
    {
        radio = radio1;
        item = track;
    }

    @Override
    public final void onResult( final StreamInfo streamInfo )
    {
        radio.showTrackInfo( item, streamInfo );
    }

    @Override
    public final void onError( final String errorString, final int contentLength )
    {
        // Only the content lengths -3 and -1 store the error text in lastBadHtml. Either way the
        // progress dialog is closed with a toast.
        switch( contentLength )
        {
            case -3:
            case -1:
                radio.lastBadHtml = errorString;
        }
        radio.trackInfoTask = null;
        radio.pendingItem = null;
        radio.runOnUiThread( new Radio110951$18( radio ) );
    }
}
