package com.fenvanix.texasusa;

final class Radio110959$15
    implements com.fenvanix.texasusa.StreamInfoTask.ResultListener
{

    @Override
    public final void onResult(StreamInfo streamInfo)
    {
        outer.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String errorMessage, int code)
    {
        // For code -3 or -1 the message is kept in lastBadHtml. Either way the track is shown
        // without stream info.
        if(code == -3 || code == -1)
        {
            outer.lastBadHtml = errorMessage;
        }
        outer.showTrackInfo(item, StreamInfo.empty());
    }

    Radio110959$15(Radio110959 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    final Radio110959 outer;
    final AudioItem item;
}
