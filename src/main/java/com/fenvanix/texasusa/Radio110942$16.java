/*
 * Receives full track info for one AudioItem, then clears dialog 3 and the pending task and track
 * on Radio110942, copies the fields into it and shows dialog 2.
 */
package com.fenvanix.texasusa;

final class Radio110942$16 implements TrackInfoCallback {
  final Radio110942 radio;
  final AudioItem audioItem;

  Radio110942$16(Radio110942 radio, AudioItem audioItem) {
    this.radio = radio;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    radio.removeDialog(3);
    // Clearing both pending references records that no lookup is outstanding any more.
    radio.pendingTask = null;
    radio.pendingTrack = null;
    radio.trackInfoTitle = audioItem.title;
    // If there is an error getting the full track info then we at least want the basic info
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    }
    else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    // The Shoutcast field is always blanked, because this path gets no stream data.
    radio.trackInfoShoutcast = "";
    // Use the description passed in here not any description in the TrackInfo, to allow for overrides
    radio.trackInfoDescription = audioItem.description;
    radio.showingTrackInfo = true;
    radio.trackInfoScrollY = 0;
    radio.showDialog(2);
  }
}
