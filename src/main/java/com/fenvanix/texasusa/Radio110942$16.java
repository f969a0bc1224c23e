package com.fenvanix.texasusa;

final class Radio110942$16 implements TrackInfoCallback {
  final /* synthetic */ Radio110942 this$0;
  final /* synthetic */ AudioItem val$audioItem;

  Radio110942$16(Radio110942 this$0, AudioItem audioItem) {
    this.this$0 = this$0;
    this.val$audioItem = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this$0.removeDialog(3);
    this$0.pendingTask = null;
    this$0.pendingTrack = null;
    this$0.trackInfoTitle = val$audioItem.title;
    // If there is an error getting the full track info then we at least want the basic info
    if (trackInfo != null) {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    }
    else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    // Use the description passed in here not any description in the TrackInfo, to allow for overrides
    this$0.trackInfoDescription = val$audioItem.description;
    this$0.showingTrackInfo = true;
    this$0.trackInfoScrollY = 0;
    this$0.showDialog(2);
  }
}
