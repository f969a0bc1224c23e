package com.fenvanix.texasusa;

final class StreamInfoListener implements StreamInfoTask.ResultListener
{
    final Radio110951 radio;
    final AudioItem item;

    StreamInfoListener( final Radio110951 radio1, final AudioItem track )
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
        // Only the content lengths -3 and -1 store the error text in lastBadHtml; other values are
        // ignored.
        switch( contentLength )
        {
            case -3:
            case -1:
                radio.lastBadHtml = errorString;
        }
    }
}
