package com.fenvanix.texasusa;

final class Radio110949$15 implements Downloader.DownloadListener {
    final Radio110949 this$0;
    final AudioItem val$item;
    
    Radio110949$15(final Radio110949 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onResult(final ApiResult apiResult) {
        this.this$0.received(this.val$item, apiResult);
    }
    
    @Override
    public final void onStatus(final String s, final int n) {
        // Only codes -3 and -1 record the URL. Other codes are ignored.
        if (n == -3 || n == -1) {
            this.this$0.lastBadUrl = s;
        }
    }
}
