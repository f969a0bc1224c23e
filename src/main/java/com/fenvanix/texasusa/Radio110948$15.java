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
        outer.handleStreamInfo(item, streaminfo);
    }

    @Override
    public final void onStatusChanged(String url, int status) {
        // Only these two status codes record the URL. Every other status is ignored.
        if (status == -3 || status == -1) {
            outer.lastErrorUrl = url;
        }
    }
}
