package com.fenvanix.texasusa;

final class Radio110939$15 implements StreamInfoTask.ResultListener {
    final Radio110939 this$0;
    final AudioItem    val$audioItem;
    
    Radio110939$15(final Radio110939 this$0, final AudioItem val$audioItem) {
        super();
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }
    
    @Override
    public final void onResult(final StreamInfo streamInfo) {
        this.this$0.showTrackInfo(this.val$audioItem, streamInfo);
    }
    
    @Override
    public final void onError(final String lastHtml, final int code) {
        this.this$0.runOnUiThread(new Radio110939$18(this.this$0));
        // Only codes -3 and -1 record the returned HTML.
        switch (code) {
            default: {
                return;
            }
            case -3:
            case -1: {
                this.this$0.lastHtml = lastHtml;
                return;
            }
        }
    }
}
