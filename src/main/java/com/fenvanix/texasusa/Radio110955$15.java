package com.fenvanix.texasusa;

/**
 * Passes a download result for item to Radio110955.access$3100. On error, it only keeps the
 * message.
 */
final class Radio110955$15
    implements ApiClient.DownloadListener
{

    Radio110955$15(Radio110955 radio110955, AudioItem audioitem)
    {
        outer = radio110955;
        item = audioitem;
    }

    @Override
    public final void onResult(ApiResult result)
    {
        Radio110955.access$3100(outer, item, result);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store s in lastBadHtml. Any other code is ignored.
        switch(i)
        {
        case -3: 
        case -1: 
            outer.lastBadHtml = s;
            break;
        }
    }

    final Radio110955 outer;
    final AudioItem item;
}
