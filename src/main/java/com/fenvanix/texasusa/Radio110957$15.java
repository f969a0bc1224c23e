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
        Radio110957.access$3100(this.outer, this.audioItem, streamInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the HTML in lastBadHtml. Every other error code is ignored.
        if (code != -3 && code != -1) {
            return;
        }
        this.outer.lastBadHtml = html;
    }
}
