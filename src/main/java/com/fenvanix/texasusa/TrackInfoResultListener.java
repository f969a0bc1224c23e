package com.fenvanix.texasusa;

final class TrackInfoResultListener implements StreamInfoTask.ResultListener
{
    final Radio110938 radio;
    final AudioItem item;

    TrackInfoResultListener(Radio110938 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo result)
    {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only error codes -3 and -1 keep the url in lastBadHtml; other errors are
        // not kept.
        if ((errorCode == -3) || (errorCode == -1))
            radio.lastBadHtml = url;
        // Without the status the track is still shown, as it is for a page known to be bad.
        radio.showTrackInfo(item, StreamInfo.empty());
    }
}
