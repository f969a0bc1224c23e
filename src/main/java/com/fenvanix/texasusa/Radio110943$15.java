package com.fenvanix.texasusa;

final class Radio110943$15 implements StreamInfoTask.ResultListener {
    final Radio110943 activity;
    final AudioItem audioItem;

    Radio110943$15(Radio110943 activity, AudioItem item) {
        this.activity = activity;
        this.audioItem = item;
    }

    @Override
    public final void onResult(StreamInfo info) {
        activity.showTrackInfo(audioItem, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -1 and -3 record the failing URL; the track is shown without status either way.
        switch (errorCode) {
            case -3:
            case -1: {
                activity.lastFailedUrl = url;
            }
            /* fall through */
            default: {
                break;
            }
        }
        activity.showTrackInfo(audioItem, StreamInfo.empty());
    }
}
