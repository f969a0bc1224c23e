package com.fenvanix.texasusa;

final class Radio110939$16 implements TrackInfoCallback {
    final Radio110939 this$0;
    final AudioItem    val$audioItem;
    
    Radio110939$16(final Radio110939 this$0, final AudioItem val$audioItem) {
        super();
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        Radio110939.hideTrackProgress(this.this$0);
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        // With no track info, the artist, album and year are blanked rather than kept from an
        // earlier item.
        if (null != trackInfo) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for an audio item.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        // The fields must be set before the views are updated and the dialog is shown.
        Radio110939.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio110939.prepareTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
