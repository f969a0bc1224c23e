package com.fenvanix.texasusa;

final class Radio110973$15 implements StreamInfoTask.ResultListener {

    final AudioItem item;

    final Radio110973 radio;

    Radio110973$15(Radio110973 radio, AudioItem item) {
        this.radio = radio;

        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the url in lastBadHtml; the track is shown without
        // status either way.
        if (code == -3 || code == -1) {
            radio.lastBadHtml = url;
        }
        radio.showTrackInfo(item, StreamInfo.empty());
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }
}
