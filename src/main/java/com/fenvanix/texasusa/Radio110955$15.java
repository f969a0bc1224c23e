package com.fenvanix.texasusa;

/**
 * Passes a stream info result for item to Radio110955.showTrackInfo. On error, the item is shown
 * without stream info.
 */
final class Radio110955$15
    implements StreamInfoTask.ResultListener
{

    Radio110955$15(Radio110955 radio110955, AudioItem audioitem)
    {
        outer = radio110955;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamInfo result)
    {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store s in mBadHtml. Any code shows the item without stream info.
        outer.showTrackInfo(item, StreamInfo.empty());
        switch(i)
        {
        case -3: 
        case -1: 
            outer.mBadHtml = s;
            break;
        }
    }

    final Radio110955 outer;
    final AudioItem item;
}
