package com.fenvanix.texasusa;

final class Radio110949$16 implements TrackInfoCallback {
    final Radio110949 this$0;
    final AudioItem val$item;
    
    Radio110949$16(final Radio110949 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, after the info fields are filled.
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.infoItem = null;
        this.this$0.infoTitle = this.val$item.title;
        // A null trackInfo leaves artist, album and year as empty strings, not null.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoYear = trackInfo.year;
        }
        else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        // The shoutcast field is cleared whether or not track info arrived.
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.infoScrollY = 0;
        this.this$0.showDialog(2);
    }
}
