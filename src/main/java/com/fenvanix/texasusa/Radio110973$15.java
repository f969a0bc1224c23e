package com.fenvanix.texasusa;

final class Radio110973$15 implements StreamInfoTask.ResultListener {

    final AudioItem item;

    final Radio110973 radio;

    Radio110973$15(Radio110973 radio1, AudioItem audioitem) {
        radio = radio1;

        item = audioitem;
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message in lastBadHtml; the track is shown without
        // status either way.
        if (code == -3 || code == -1) {
            radio.lastBadHtml = message;
        }
        radio.showTrackInfo(item, StreamInfo.empty());
    }

    @Override
    public final void onResult(StreamInfo apiresult) {
        radio.showTrackInfo(item, apiresult);
    }
}
