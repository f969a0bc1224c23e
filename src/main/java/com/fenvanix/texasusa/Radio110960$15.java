package com.fenvanix.texasusa;

final class Radio110960$15 implements StreamInfoTask.ResultListener
{
    final Radio110960 owner;
    final AudioItem item;
    
    Radio110960$15(final Radio110960 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onResult(final StreamInfo streamInfo) {
        this.owner.fetchTrackInfo(this.item, streamInfo);
    }
    
    @Override
    public final void onError(final String message, final int code) {
        // The message is kept only for codes -3 and -1; either way the track is shown without
        // stream info.
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = message;
        }
        this.owner.fetchTrackInfo(this.item, StreamInfo.empty());
    }
}
