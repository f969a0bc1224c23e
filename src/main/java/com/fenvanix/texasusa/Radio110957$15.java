package com.fenvanix.texasusa;

final class Radio110957$15 implements StreamInfoTask.ResultListener {
    final Radio110957 outer;
    final AudioItem audioItem;

    Radio110957$15(Radio110957 radio, AudioItem item) {
        this.outer = radio;
        this.audioItem = item;
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        this.outer.showTrackInfo(this.audioItem, streamInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // The track is shown without stream info. Only codes -3 and -1 also keep the HTML in
        // lastBadHtml.
        this.outer.showTrackInfo(this.audioItem, StreamInfo.empty());
        if (code != -3 && code != -1) {
            return;
        }
        this.outer.lastBadHtml = html;
    }
}
