package com.fenvanix.texasusa;

final class Radio110949$15 implements StreamInfoTask.ResultListener {
    final Radio110949 this$0;
    final AudioItem val$item;
    
    Radio110949$15(final Radio110949 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onResult(final StreamInfo apiResult) {
        this.this$0.showTrackInfo(this.val$item, apiResult);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only codes -3 and -1 record the URL. Either way the track is shown without status.
        if (n == -3 || n == -1) {
            this.this$0.lastBadUrl = s;
        }
        this.this$0.showTrackInfo(this.val$item, StreamInfo.empty());
    }
}
