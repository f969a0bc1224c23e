package com.fenvanix.texasusa;

final class Radio110949$17 implements Runnable {
    final Radio110949 this$0;
    final AudioItem val$item;
    
    Radio110949$17(final Radio110949 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.infoItem = null;
        this.this$0.infoScrollY = 0;
        // This fills the same fields as the track-info callback, with artist, album and year left
        // empty.
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
