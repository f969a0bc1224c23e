package com.fenvanix.texasusa;

/**
 * Passes a stream info result for item to Radio110955.showTrackInfo. On error, the item is shown
 * without stream info.
 */
final class Radio110955$15
    implements StreamInfoTask.ResultListener
{

    Radio110955$15(Radio110955 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo result)
    {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 store url in mBadHtml. Any code shows the item without stream info.
        outer.showTrackInfo(item, StreamInfo.empty());
        switch(code)
        {
        case -3: 
        case -1: 
            outer.mBadHtml = url;
            break;
        }
    }

    final Radio110955 outer;
    final AudioItem item;
}
