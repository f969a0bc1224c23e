package com.fenvanix.texasusa;

final class Radio110934$15 implements StreamInfoTask.ResultListener {
    final Radio110934 owner;
    final AudioItem item;

    Radio110934$15(Radio110934 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        owner.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int resultType) {
        switch (resultType) {
            case -3 :
            case -1 :
                // The HTML is kept only for result types -3 and -1. Other types are ignored, and
                // with no other cases there is nothing to fall through to.
                owner.lastBadHtml = html;
        }
        // No info comes on an error: the progress dialog goes and a toast tells of it.
        new Radio110934$18(owner).run();
    }
}
