package com.fenvanix.texasusa;

final class Radio110939$17 implements Runnable {
    final Radio110939 this$0;
    final AudioItem    val$audioItem;
    
    Radio110939$17(final Radio110939 this$0, final AudioItem val$audioItem) {
        super();
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio110939.hideTrackProgress(this.this$0);
        // Fallback with only the item's title and description. Unlike the success path, the dialog
        // is prepared before these fields are set.
        Radio110939.prepareTrackInfoDialog(this.this$0);
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        Radio110939.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
