package com.fenvanix.texasusa;

final class Radio110948$15
        implements StreamInfoTask.ResultListener {

    final Radio110948 outer;

    final AudioItem item;


    Radio110948$15(Radio110948 radio, AudioItem item) {
        outer = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo streaminfo) {
        outer.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String url, int status) {
        // Only these two status codes record the URL. Either way the track is shown without status.
        if (status == -3 || status == -1) {
            outer.lastBadHtml = url;
        }
        outer.showTrackInfo(item, StreamInfo.empty());
    }
}
