/*
 * Handles a track-info lookup for one item: it closes dialog 3, fills the outer activity's
 * track-info fields, refreshes the display and shows dialog 2.
 */
package com.fenvanix.texasusa;

final class Radio110967$16 implements TrackInfoCallback {
  final Radio110967 outer;
  final AudioItem item;

  Radio110967$16(Radio110967 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.outer.removeDialog(3);
    this.outer.clearTrackInfoProgress();
    this.outer.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year, but title and description still come from the
    // item.
    if (trackInfo != null) {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    } else {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.updateTrackInfoDisplay();
    this.outer.showingTrackInfo = true;
    this.outer.hideTrackInfoProgress();
    this.outer.showDialog(2);
  }
}
