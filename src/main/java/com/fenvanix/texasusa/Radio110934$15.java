package com.fenvanix.texasusa;

final class Radio110934$15 implements StreamInfoTask.ResultListener {
    final Radio110934 owner;
    final AudioItem item;

    Radio110934$15(Radio110934 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Radio110934.showTrackInfo(owner, item, streamInfo);
    }

    @Override
    public final void onHtmlResult(String html, int resultType) {
        switch (resultType) {
            case -3 :
            case -1 :
                // The HTML is kept only for result types -3 and -1. Other types are ignored, and
                // with no other cases there is nothing to fall through to.
                owner.lastBadHtml = html;
        }
    }
}
